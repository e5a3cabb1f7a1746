package org.dradenex.coloring.book.coloring2;

/**
 * FloodFiller.buildAsync's answer, on its worker thread: the region map, or null on failure.
 */
interface FillCallback {
    void onFilled(FillResult result);
}
