package org.dradenex.coloring.book.coloring2;

/**
 * A GL texture name with the size of its image and the padded (power of two) sides that the
 * texture coordinates divide by.
 */
class Texture {
    public final int id;
    public final int width;
    public final int height;
    public final int paddedWidth;
    public final int paddedHeight;

    public Texture(int id, int width, int height, int paddedWidth, int paddedHeight) {
        this.id = id;
        this.width = width;
        this.height = height;
        this.paddedWidth = paddedWidth;
        this.paddedHeight = paddedHeight;
    }
}
