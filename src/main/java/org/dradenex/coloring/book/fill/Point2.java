/*
 * Integer pixel coordinate; FloodFill reads x as column and y as row.
 */
package org.dradenex.coloring.book.fill;

public class Point2 {
    int x, y;

    public Point2(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
