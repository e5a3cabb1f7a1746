// Stand-in for com.cundong.recyclerview.RecyclerViewStateUtils (HeaderAndFooterRecyclerView library):
// reads and sets the LoadingFooter state of a list whose adapter is a HeaderAndFooterRecyclerViewAdapter.
package com.cundong.recyclerview;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class RecyclerViewStateUtils {

    /** The footer's state; Normal when the list has no footer. */
    public static LoadingFooter.State getFooterViewState(RecyclerView recyclerView) {
        LoadingFooter footer = footerOf(recyclerView);
        return footer == null ? LoadingFooter.State.Normal : footer.getState();
    }

    /**
     * Sets the footer's state, adding the footer first if the list has none. A list shorter than
     * one page shows no end marker. In state NetWorkError a tap on the footer calls onRetry.
     */
    public static void setFooterViewState(Activity activity, RecyclerView recyclerView, int pageSize,
                                          LoadingFooter.State state, View.OnClickListener onRetry) {
        if (activity == null || activity.isFinishing()
                || !(recyclerView.getAdapter() instanceof HeaderAndFooterRecyclerViewAdapter)) {
            return;
        }
        HeaderAndFooterRecyclerViewAdapter adapter = (HeaderAndFooterRecyclerViewAdapter) recyclerView.getAdapter();
        if (state == LoadingFooter.State.TheEnd && adapter.getInnerAdapter().getItemCount() < pageSize) {
            state = LoadingFooter.State.Normal;
        }
        LoadingFooter footer = footerOf(recyclerView);
        if (footer == null) {
            footer = new LoadingFooter(activity);
            adapter.setFooterView(footer);
        }
        applyState(footer, state, onRetry);
    }

    /** Sets the state of the list's footer, if it has one. */
    public static void setFooterViewState(RecyclerView recyclerView, LoadingFooter.State state) {
        LoadingFooter footer = footerOf(recyclerView);
        if (footer != null) {
            applyState(footer, state, null);
        }
    }

    private static void applyState(LoadingFooter footer, LoadingFooter.State state, View.OnClickListener onRetry) {
        footer.setState(state);
        if (state == LoadingFooter.State.NetWorkError && onRetry != null) {
            footer.setOnClickListener(onRetry);
        } else {
            footer.setOnClickListener(null);
            footer.setClickable(false);
        }
    }

    private static LoadingFooter footerOf(RecyclerView recyclerView) {
        if (recyclerView.getAdapter() instanceof HeaderAndFooterRecyclerViewAdapter) {
            View footer = ((HeaderAndFooterRecyclerViewAdapter) recyclerView.getAdapter()).getFooterView();
            if (footer instanceof LoadingFooter) {
                return (LoadingFooter) footer;
            }
        }
        return null;
    }
}
