package org.dradenex.coloring.book.export;

/**
 * Active-state contract shared by collage items; CollageItem extends it.
 */
public interface CollageCallback {
    public void setActive(boolean active);
    public boolean isActive();
    public void reset();
    /** Called by CollageRenderer.finishEditing once the selected items have ended their edits. */
    public void onFinished();
}
