// Stand-in for com.cundong.recyclerview.LoadingFooter (HeaderAndFooterRecyclerView library): the list
// footer, a progress spinner and a line of text for each state; empty (no height) in state Normal.
package com.cundong.recyclerview;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class LoadingFooter extends FrameLayout {

    public enum State {
        Normal, TheEnd, Loading, NetWorkError
    }

    private final LinearLayout content;
    private final ProgressBar progressBar;
    private final TextView textView;
    private State state = State.Normal;

    public LoadingFooter(Context context) {
        super(context);
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.HORIZONTAL);
        content.setGravity(Gravity.CENTER);
        content.setPadding(padding, padding, padding, padding);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        content.addView(progressBar);
        textView = new TextView(context);
        textView.setTextColor(Color.DKGRAY);
        textView.setPadding(padding, 0, 0, 0);
        content.addView(textView);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setState(State.Normal);
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
        content.setVisibility(state == State.Normal ? View.GONE : View.VISIBLE);
        progressBar.setVisibility(state == State.Loading ? View.VISIBLE : View.GONE);
        switch (state) {
            case Loading:
                textView.setText("Loading...");
                break;
            case TheEnd:
                textView.setText("No more items");
                break;
            case NetWorkError:
                textView.setText("Network error, tap to retry");
                break;
            default:
                textView.setText("");
                break;
        }
    }
}
