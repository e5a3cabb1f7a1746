/*
 * Lets the undo button be dragged anywhere inside this layout's padding using a ViewDragHelper.
 * Touches are handed to the helper, which asks DragCallback which child may move, how far, and
 * which child lies under a touch. The undo button and loading layout are looked up by id once
 * inflation finishes.
 */
package org.dradenex.coloring.book.work;

import android.content.Context;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import org.dradenex.coloring.book.R;

public class UndoDragView extends RelativeLayout {
	private View undoBtn;
	private View loadingLayout;
	private ViewDragHelper dragHelper;

	public UndoDragView(Context context) {
		super(context);
		initDragHelper();
	}

	public UndoDragView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initDragHelper();
	}

	public UndoDragView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initDragHelper();
	}

	private void initDragHelper() {
		dragHelper = ViewDragHelper.create(this, 1f, new DragCallback());
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		undoBtn = findViewById(R.id.undoBtn);
		loadingLayout = findViewById(R.id.loadingLayout);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			// An exception from the helper is swallowed, and the touch is not intercepted.
			return dragHelper.shouldInterceptTouchEvent(ev);
		} catch (Exception ignored) {
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		try {
			dragHelper.processTouchEvent(e);
		} catch (Exception ignored) {
		}
		// Returns true so the layout keeps getting the rest of the gesture.
		return true;
	}

	private class DragCallback extends ViewDragHelper.Callback {

		// vertical drag range
		@Override
		public int getViewVerticalDragRange(View child) {
			return getMeasuredHeight() - child.getMeasuredHeight();
		}

		// keeps the dragged view vertically inside the padding
		@Override
		public int clampViewPositionVertical(View child, int top, int dy) {
			int min = getPaddingTop();
			// The top padding also serves as the bottom margin: height 1000, child 100 and
			// paddingTop 20 give tops from 20 to 880.
			int max = getHeight() - child.getHeight() - min;
			return Math.min(Math.max(top, min), max);
		}

		// only the undo button can be dragged
		@Override
		public boolean tryCaptureView(View child, int pointerId) {
			return undoBtn == child;
		}

		// horizontal drag range
		@Override
		public int getViewHorizontalDragRange(View child) {
			return getMeasuredWidth() - child.getMeasuredWidth();
		}

		// keeps the dragged view horizontally inside the padding
		@Override
		public int clampViewPositionHorizontal(View child, int left, int dx) {
			int min = getPaddingLeft();
			int max = getWidth() - child.getWidth() - min;
			return Math.min(Math.max(left, min), max);
		}

		// lets the undo button be found at the loading layout's index
		@Override
		public int getOrderedChildIndex(int index) {
			int indexOfTop = indexOfChild(loadingLayout);
			int indexOfBottom = indexOfChild(undoBtn);
			// With the loading layout at index 2 and the undo button at 1, the helper's check at
			// index 2 tests the undo button.
			if (index == indexOfTop) return indexOfBottom;
			return index;
		}
	}
}
