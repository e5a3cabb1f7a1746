package org.dradenex.coloring.book.coloring2;

/**
 * A pixel position on FloodFiller's stack; PointPool hands them out again.
 */
class PixelPoint {
    public int x;
    public int y;

    public PixelPoint set(int x, int y) {
        this.x = x;
        this.y = y;
        return this;
    }
}
