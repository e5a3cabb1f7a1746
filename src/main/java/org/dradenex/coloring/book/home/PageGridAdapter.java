/*
 * An abstract grid adapter for screens that list library pages. attachTo installs a two-column
 * GridLayoutManager, the spacing decoration and the adapter itself. Each bound cell loads the
 * page's template image with Picasso and forwards taps to onPageClick, which subclasses implement.
 * The page list is held by reference, so changes to it appear only after the adapter is notified.
 */
package org.dradenex.coloring.book.home;

import android.app.Activity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.List;

import org.dradenex.coloring.book.R;
import org.dradenex.coloring.book.util.DisplayUtils;
import org.dradenex.coloring.book.util.GridSpacingItemDecoration;
import org.dradenex.coloring.book.util.TemplateItem;

/**
 * Library pages two to a row, shown by their line art; a tap hands the page to onPageClick.
 */
abstract class PageGridAdapter extends RecyclerView.Adapter<PageGridAdapter.PageHolder> {
    private Activity activity;
    private List<TemplateItem> pages;
    /**
     * Edge length in pixels of each square cell image: half the screen width, for example 540 on a
     * 1080 px screen.
     */
    private int size;

    PageGridAdapter(Activity activity, List<TemplateItem> pages) {
        this.activity = activity;
        this.pages = pages;
        size = DisplayUtils.getScreenWidth(activity) / 2;
    }

    abstract void onPageClick(TemplateItem page);

    /**
     * Lays the list out as the grid and shows this adapter in it.
     */
    void attachTo(RecyclerView recyclerView) {
        recyclerView.setLayoutManager(new GridLayoutManager(activity, 2));
        // The spacing decoration is given a column count of 2, which must stay equal to the
        // GridLayoutManager's span count above, and 8 dp converted to pixels.
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(2, DisplayUtils.dpToPx(activity, 8), true));
        recyclerView.setAdapter(this);
    }

    static class PageHolder extends RecyclerView.ViewHolder {
        PageHolder(View itemView) {
            super(itemView);
        }
    }

    @Override
    public int getItemCount() {
        return pages.size();
    }

    @Override
    public PageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PageHolder(activity.getLayoutInflater().inflate(R.layout.item_page, parent, false));
    }

    @Override
    public void onBindViewHolder(PageHolder holder, int position) {
        final TemplateItem page = pages.get(position);
        // centerInside fits the whole line art into the size x size box without cropping. The cast
        // requires the root of item_page to be an ImageView.
        Picasso.with(activity).load(page.getTemplateUrl()).resize(size, size).centerInside()
                .into((ImageView) holder.itemView);
        // The listener is set on every bind, so a recycled cell reports the page it now shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPageClick(page);
            }
        });
    }
}
