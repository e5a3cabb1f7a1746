/*
 * Fills the 4-connected region of fillable pixels around a start point with a scanline queue of
 * horizontal segments. Both arrays are row-major with w*h entries. Clearing a pixel's mark as it
 * is painted stops it from being filled twice, so overlapping segments queued for neighbouring
 * rows only cost a rescan.
 */
package org.dradenex.coloring.book.fill;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;

public class FloodFill {
    // Non-zero marks are fillable pixels; filled pixels are cleared to zero.
    public static void floodFill(Point2 start, byte[] marks, int[] outPixels, int w, int h, int newColor) {
        Queue<Segment> segmentQueue = new ArrayDeque<>();
        // The start must lie inside the w by h grid; if its mark is zero, the skip below finds
        // nothing and nothing is filled.
        segmentQueue.add(new Segment(start));
        while (!segmentQueue.isEmpty()) {
            Segment seg = segmentQueue.remove();
            final int startIndex = seg.row * w;
            //skip pixels in [seg.start, seg.end] that are not fillable
            int right;
            for (right = seg.start; right <= seg.end && marks[startIndex + right] == 0; right++) {
            }
            if (right <= seg.end) {
                // traversal left
                int left;
                // Extends left past seg.start, since the run may begin before the span inherited
                // from the parent row.
                for (left = right; left > 0 && marks[startIndex + left - 1] != 0; left--) {
                }
                for (; left <= seg.end; left = right) {
                    // traversal right
                    for (; right < w - 1 && marks[startIndex + right + 1] != 0; right++) {
                    }
                    final int fillStart = startIndex + left;
                    // The end is exclusive: a run over columns 1 to 2 covers indices row*w+1 up to
                    // row*w+3.
                    final int fillEnd = startIndex + right + 1;
                    Arrays.fill(marks, fillStart, fillEnd, (byte) 0);
                    //fill
                    fillRange(outPixels, fillStart, fillEnd, newColor);
                    if (seg.row > 0) {
                        // Child spans reuse [left, right], which can be wider than the parent's
                        // span.
                        segmentQueue.add(new Segment(left, right, seg.row - 1));
                    }
                    if (seg.row < h - 1) {
                        segmentQueue.add(new Segment(left, right, seg.row + 1));
                    }
                    //skip the filled ranges
                    do {
                        // Moves right to the next fillable column up to seg.end; the for-update
                        // then sets left to it, and once right passes seg.end the loop ends.
                        right++;
                    } while (right <= seg.end && marks[startIndex + right] == 0);
                }
            }
        }
    }

    /**
     * Paints indices start to end-1 with color, whatever their current alpha.
     */
    private static void fillRange(int[] outPixels, int start, int end, int color) {
        for (int i = start; i < end; i++) {
            int alpha = (outPixels[i] >>> 24);
            if (alpha > 0 && alpha < 255) {
                // partially transparent pixels get the same color
                outPixels[i] = color;
            } else {
                outPixels[i] = color;
            }
        }
    }

    /**
     * A run of columns start to end, inclusive, on one row.
     */
    private static class Segment {
        int start;
        int end;
        int row;

        Segment(int start, int end, int row) {
            this.start = start;
            this.end = end;
            this.row = row;
        }


        Segment(Point2 p) {
            this.start = p.x;
            this.end = p.x;
            this.row = p.y;
        }
    }
}
