package org.dradenex.coloring.book.coloring2;

/**
 * A GL texture name with the size of its image; size is the padded (power of two) side that the
 * texture coordinates divide by.
 */
class Texture {
    public final int id;
    public final int width;
    public final int height;
    public final int size;

    public Texture(int id, int width, int height, int paddedWidth, int paddedHeight) {
        this.id = id;
        this.width = width;
        this.height = height;
        this.size = Math.max(paddedWidth, paddedHeight);
    }
}
