// Stand-in for me.everything.android.ui.overscroll.OverScrollDecoratorHelper (overscroll-decor; the served
// build needs androidx). Plain stand-in: no bounce effect, it only turns on the platform's over-scroll
// edge effect for the list.
package me.everything.android.ui.overscroll;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class OverScrollDecoratorHelper {

    /** orientation: 0 vertical, 1 horizontal (the platform edge effect follows the list either way). */
    public static void setUpOverScroll(RecyclerView recyclerView, int orientation) {
        recyclerView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
    }
}
