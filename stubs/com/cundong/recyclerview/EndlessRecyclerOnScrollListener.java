// Stand-in for com.cundong.recyclerview.EndlessRecyclerOnScrollListener (HeaderAndFooterRecyclerView
// library): calls onLoadNextPage when a list (LinearLayoutManager or GridLayoutManager) comes to rest
// with its last item, not counting the footer, in view.
package com.cundong.recyclerview;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class EndlessRecyclerOnScrollListener extends RecyclerView.OnScrollListener {

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (newState != RecyclerView.SCROLL_STATE_IDLE || adapter == null
                || !(recyclerView.getLayoutManager() instanceof LinearLayoutManager)) {
            return;
        }
        int itemCount = adapter instanceof HeaderAndFooterRecyclerViewAdapter
                ? ((HeaderAndFooterRecyclerViewAdapter) adapter).getInnerAdapter().getItemCount()
                : adapter.getItemCount();
        int lastVisible = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
        if (itemCount > 0 && lastVisible >= itemCount - 1) {
            onLoadNextPage(recyclerView);
        }
    }

    /** Called with the list when it has been scrolled to its end. */
    public void onLoadNextPage(View view) {
    }
}
