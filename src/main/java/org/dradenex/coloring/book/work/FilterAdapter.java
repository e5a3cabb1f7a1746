/*
 * Binds a list of FilterItem entries to item views, each with a label, a minimum width and an
 * optional thumbnail that Picasso loads into a fixed 64 dp square. The one piece of shared state
 * is selectedIndex. Binding reads it to mark the selected view. A tap updates it, rebinds the old
 * and new positions, then runs the item's own click listener.
 */
package org.dradenex.coloring.book.work;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import org.dradenex.coloring.book.R;
import org.dradenex.coloring.book.util.DisplayUtils;

/**
 * The horizontal filter list. One item is selected (the first at the start); a tap selects the
 * item and then calls its clickListener.
 */
public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.FilterHolder> {
    private final Context context;
    private final List<FilterItem> items;
    private final int thumbSize;
    /**
     * Starts at 0, so getSelectedItem throws on an empty list because index 0 is then out of
     * range.
     */
    private int selectedIndex = 0;

    public FilterAdapter(Context context, List<FilterItem> items) {
        this.context = context;
        this.items = items;
        // Computed once: 64 dp is 128 px at density 2.
        this.thumbSize = DisplayUtils.dpToPx(context, 64.0F);
    }

    public FilterItem getSelectedItem() {
        return items.get(selectedIndex);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public FilterHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FilterHolder(LayoutInflater.from(context).inflate(R.layout.item_filter, parent, false));
    }

    @Override
    public void onBindViewHolder(final FilterHolder holder, int position) {
        final FilterItem item = items.get(position);
        holder.label.setText(item.label);
        holder.itemView.setMinimumWidth(item.minWidth);
        holder.itemView.setSelected(position == selectedIndex);
        // Hides the image view so that a recycled holder does not show the previous item's
        // thumbnail.
        if (TextUtils.isEmpty(item.thumbUrl)) {
            holder.thumb.setVisibility(View.GONE);
        } else {
            holder.thumb.setVisibility(View.VISIBLE);
            Picasso.with(context).load(item.thumbUrl).resize(thumbSize, thumbSize).centerCrop().into(holder.thumb);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int previous = selectedIndex;
                // Reads the holder's position at tap time, not the position it was bound at, which
                // can be stale after items move.
                selectedIndex = holder.getAdapterPosition();
                // Rebinding both positions moves the selected state from the old view to the new
                // one; tapping the selected item rebinds it twice.
                notifyItemChanged(previous);
                notifyItemChanged(selectedIndex);
                if (item.clickListener != null) {
                    item.clickListener.onClick(view);
                }
            }
        });
    }

    static class FilterHolder extends RecyclerView.ViewHolder {
        ImageView thumb;
        TextView label;

        FilterHolder(View itemView) {
            super(itemView);
            thumb = itemView.findViewById(R.id.filterThumb);
            label = itemView.findViewById(R.id.filterLabel);
        }
    }
}
