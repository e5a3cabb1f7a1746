package org.dradenex.coloring.book.export;

/**
 * Active-state contract shared by collage items; CollageItem extends it.
 */
public interface CollageCallback {
    public void setActive(boolean active);
    public boolean isActive();
    public void reset();
}
