/*
 * A full-screen popup with three actions on one saved work. Each button first dismisses the popup
 * and then does one of three things: it starts EditActivity with the work as EXTRA_PAGE, it starts
 * ShareActivity with the work as EXTRA_PAGE, or it deletes the work through LibraryManager and
 * tells the caller's adapter which rows moved. The caller supplies the work's adapter position and
 * the list behind that adapter.
 */
package org.dradenex.coloring.book.home;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import java.util.List;

import org.dradenex.coloring.book.R;
import org.dradenex.coloring.book.library.LibraryManager;
import org.dradenex.coloring.book.util.TemplateItem;

/**
 * Actions on one saved work of My Creation: colour it further, share it or delete it. A tap
 * outside the buttons closes it.
 */
public class EditHintPopup extends PopupWindow {

    public EditHintPopup(final Activity activity, final TemplateItem work, final int position,
                         final List<TemplateItem> items, final RecyclerView.Adapter adapter) {
        // The content view fills the window in both directions, so its background receives any tap
        // that misses the buttons.
        super(LayoutInflater.from(activity).inflate(R.layout.edit_hint_popup, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setAnimationStyle(R.style.PopupAnimation);
        View view = getContentView();
        // Each button has its own click listener that consumes its taps, so this listener fires
        // only for the rest of the content view.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        view.findViewById(R.id.colorButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing before startActivity means the popup is already gone when the user
                // comes back to the hosting screen.
                dismiss();
                Intent intent = new Intent(activity, EditActivity.class);
                intent.putExtra(LibraryManager.EXTRA_PAGE, work);
                activity.startActivity(intent);
            }
        });
        view.findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                Intent intent = new Intent(activity, ShareActivity.class);
                intent.putExtra(LibraryManager.EXTRA_PAGE, work);
                activity.startActivity(intent);
            }
        });
        view.findViewById(R.id.deleteButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                // deleteWork takes the work out of My Works, which is the list shown.
                LibraryManager.getInstance().deleteWork(work);
                adapter.notifyItemRemoved(position);
                // Rows after the removed one move up by one, so their positions are rebound.
                // items.size() is read after deleteWork. If items is the list that shrank, 5 works
                // with position 2 deleted leave 4, and positions 2 and 3 are refreshed: a count of
                // 4 - 2 = 2.
                adapter.notifyItemRangeChanged(position, items.size() - position);
            }
        });
    }
}
