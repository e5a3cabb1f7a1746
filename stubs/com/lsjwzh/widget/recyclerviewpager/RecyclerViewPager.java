// Stand-in for com.lsjwzh.widget.recyclerviewpager.RecyclerViewPager (RecyclerViewPager library):
// a RecyclerView that snaps one page at a time and reports page changes.
package com.lsjwzh.widget.recyclerviewpager;

import android.content.Context;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class RecyclerViewPager extends RecyclerView {

    /** Told the old and the new page position. */
    public interface OnPageChangedListener {
        void OnPageChanged(int oldPosition, int newPosition);
    }

    private final PagerSnapHelper snapHelper = new PagerSnapHelper();
    private final List<OnPageChangedListener> listeners = new ArrayList<>();
    private int currentPosition = 0;
    private int targetPosition = NO_POSITION;

    public RecyclerViewPager(Context context) {
        this(context, null);
    }

    public RecyclerViewPager(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerViewPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        snapHelper.attachToRecyclerView(this);
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public void addOnPageChangedListener(OnPageChangedListener listener) {
        listeners.add(listener);
    }

    @Override
    public void scrollToPosition(int position) {
        super.scrollToPosition(position);
        setCurrentPosition(position);
    }

    @Override
    public void smoothScrollToPosition(int position) {
        // Without laid-out pages there is nothing to animate: jump instead.
        if (getLayoutManager() == null || getChildCount() == 0) {
            scrollToPosition(position);
            return;
        }
        targetPosition = position;
        super.smoothScrollToPosition(position);
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state != SCROLL_STATE_IDLE) {
            return;
        }
        int position = targetPosition;
        targetPosition = NO_POSITION;
        View page = getLayoutManager() == null ? null : snapHelper.findSnapView(getLayoutManager());
        if (page != null) {
            position = getChildAdapterPosition(page);
        }
        if (position != NO_POSITION && position != currentPosition) {
            setCurrentPosition(position);
        }
    }

    private void setCurrentPosition(int position) {
        int oldPosition = currentPosition;
        currentPosition = position;
        for (OnPageChangedListener listener : new ArrayList<>(listeners)) {
            listener.OnPageChanged(oldPosition, position);
        }
    }
}
