/*
 * Defines the two editor modes, paint and undo, plus alias constants and a private array holding
 * both.
 */
package org.dradenex.coloring.book.coloring2;

public enum EditMode {
    PAINT,
    UNDO;

    public static final EditMode PAINT_TOOL = PAINT;
    public static final EditMode UNDO_TOOL = UNDO;

    private static final EditMode[] TOOLS = new EditMode[]{
            PAINT_TOOL,
            UNDO_TOOL
    };
}
