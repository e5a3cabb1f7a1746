package org.dradenex.coloring.book.coloring2;

import android.graphics.Bitmap;

/**
 * Where a page's line art comes from.
 */
public abstract class PageSource {
    public abstract String getTitle();

    /**
     * Blocking; null when the page can't be had.
     */
    public abstract Bitmap loadBitmap();
}
