/*
 * Sets grid cell insets for a RecyclerView. Each side normally gets half the border width, so two
 * neighbours together leave one full border. With includeEdge, the outer top, left and right sides
 * get the full width instead. The column is the adapter position modulo spanCount, and the
 * protected edge tests decide which sides count as outer.
 */
package org.dradenex.coloring.book.util;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Gives each grid cell half-border insets, so the insets of neighbouring cells add up to one full
 * border.
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
    private Paint paint;
    private int spanCount;
    private int halfSpacing;
    private int spacing2;

    private boolean includeEdge;

    public GridSpacingItemDecoration(int spanCount, int borderWidth, boolean includeEdge) {
        this.spanCount = spanCount;
        this.includeEdge = includeEdge;
        // Rounds half the width to nearest: borderWidth 5 gives 2.5 + 0.5 = 3, so spacing2 is 6;
        // borderWidth 4 gives 2, so spacing2 is 4.
        halfSpacing = (int) (borderWidth / 2.0f + 0.5);
        spacing2 = 2 * halfSpacing;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(borderWidth);
    }

    // item offsets
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        int totalCount = parent.getChildCount();
        int position = parent.getChildAdapterPosition(view);

        int column = position % spanCount;

        if (spanCount < 1) return;

        // An item with no adapter position keeps the zero offsets set by super.
        if (position == RecyclerView.NO_POSITION)
            return;

        outRect.top = halfSpacing;
        outRect.bottom = halfSpacing;
        outRect.left = halfSpacing;
        outRect.right = halfSpacing;
        if (includeEdge) {
            // With spanCount 3, positions 0 to 2 are the top row; position 5 is column 2, the
            // right edge.
            if (isTopRow(position, spanCount)) {
                outRect.top = spacing2;
            }
            if (isLeftEdge(column, spanCount)) {
                outRect.left = spacing2;
            }
            if (isRightEdge(column, spanCount)) {
                outRect.right = spacing2;
            }
            if (isLastRow(position, totalCount, spanCount)) {
                outRect.bottom = spacing2;
            }
        }
    }

    protected boolean isTopRow(int position, int spanCount) {
        return position < spanCount;
    }

    protected boolean isRightEdge(int column, int spanCount) {
        return column == spanCount - 1;
    }

    protected boolean isLeftEdge(int column, int spanCount) {
        return column == 0;
    }

    /**
     * Returns false here, so the bottom stays a half inset unless a subclass overrides this.
     */
    protected boolean isLastRow(int position, int totalCount, int spanCount) {
        return false;
    }
}
