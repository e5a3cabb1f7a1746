package org.dradenex.coloring.book.coloring2;

/**
 * A point in image space (-1..1, y up) or in bitmap pixels, as floats.
 */
class Point2 {
    public float x;
    public float y;

    public Point2(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
