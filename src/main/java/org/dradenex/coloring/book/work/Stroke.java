package org.dradenex.coloring.book.work;

import java.io.Serializable;

/**
 * One fill: at (left, top), colour right replaced colour bottom.
 */
public class Stroke implements Serializable {
    public int left;
    public int top;
    public int right;
    public int bottom;
}
