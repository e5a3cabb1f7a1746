package org.dradenex.coloring.book.coloring2;

/**
 * How many regions a page has and how many of them have been painted.
 */
public class Stats {
    public final int regionCount;
    public final int filledCount;

    public Stats(int regionCount, int filledCount) {
        this.regionCount = regionCount;
        this.filledCount = filledCount;
    }
}
