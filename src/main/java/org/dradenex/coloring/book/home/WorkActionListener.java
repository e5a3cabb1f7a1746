package org.dradenex.coloring.book.home;

/**
 * What the colour bars report to the screen that hosts them.
 */
public interface WorkActionListener {
    void onPickingModeChanged(boolean pickingMode);

    void onColorSelected(int color);

    void onItemSelected(int index);
}
