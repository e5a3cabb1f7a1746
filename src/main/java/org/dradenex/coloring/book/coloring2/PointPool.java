package org.dradenex.coloring.book.coloring2;

import java.util.ArrayList;

/**
 * Reuses the points of a flood fill, so a large region does not make one object per pixel visit.
 */
class PointPool {
    private ArrayList<PixelPoint> free = new ArrayList<>();

    public PixelPoint obtain() {
        if (free.isEmpty()) {
            return new PixelPoint();
        }
        return free.remove(free.size() - 1);
    }

    public void recycle(PixelPoint point) {
        free.add(point);
    }
}
