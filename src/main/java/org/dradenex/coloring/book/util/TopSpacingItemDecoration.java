/*
 * Adds a fixed top inset, given at construction, above every RecyclerView item; only outRect.top
 * is written, the other sides are left untouched.
 */
package org.dradenex.coloring.book.util;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class TopSpacingItemDecoration extends RecyclerView.ItemDecoration {
	private int topSpacing = 0;

	public TopSpacingItemDecoration(int topSpacing) {
		this.topSpacing = topSpacing;
	}

	// item offsets
	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		outRect.top = topSpacing;
	}
}
