package org.dradenex.coloring.book.coloring2;

/**
 * One paint of the region at (x, y). getColor is the colour the region had before, which undo
 * gives back; getPreviousColor is the colour the paint laid down, which a replay applies. none()
 * is the entry that undoes the last fill that stands.
 */
public class ColorFill {
    private int color;
    private int previousColor;
    private int x;
    private int y;
    private boolean none;

    public static ColorFill of(int previousColor, int color, int x, int y) {
        ColorFill fill = new ColorFill();
        fill.previousColor = previousColor;
        fill.color = color;
        fill.x = x;
        fill.y = y;
        return fill;
    }

    public static ColorFill none() {
        ColorFill fill = new ColorFill();
        fill.none = true;
        return fill;
    }

    public boolean isNone() {
        return none;
    }

    public int getColor() {
        return color;
    }

    public int getPreviousColor() {
        return previousColor;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
