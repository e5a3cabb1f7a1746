/*
 * Pairs the region count with the region-map bitmap that the flood filler builds or loads from its
 * cache.
 */
package org.dradenex.coloring.book.coloring2;

import android.graphics.Bitmap;

class FillResult {
    public int regionCount;
    public Bitmap image;

    public FillResult(int regionCount, Bitmap image) {
        this.regionCount = regionCount;
        this.image = image;
    }
}
