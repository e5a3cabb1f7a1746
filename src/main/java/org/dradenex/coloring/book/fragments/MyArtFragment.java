/*
 * Lists the user's saved works from LibraryManager.getMyWorks() as a vertical column of square
 * thumbnails, or shows an empty view when there are none. Tapping a work with no workId starts
 * EditActivity on a copy of that page with a new time-based workId. Tapping one that has a workId
 * opens an EditHintPopup over the window, which is given the entry, its position, the items list
 * and the adapter. Rows are rebound on each resume, and a popup still showing is dismissed on
 * destroy.
 */
package org.dradenex.coloring.book.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.squareup.picasso.Picasso;

import org.dradenex.coloring.book.R;
import org.dradenex.coloring.book.home.EditActivity;
import org.dradenex.coloring.book.util.DisplayUtils;
import org.dradenex.coloring.book.util.GridSpacingItemDecoration;

public class MyArtFragment extends Fragment {

    /**
     * Fetched once in each onCreateView; onResume rebinds against this same object and does not
     * fetch it again.
     */
    org.dradenex.coloring.book.util.ArtCollection artList;
    private View rootView;


    private RecyclerView recyclerView;
    private ArtAdapter adapter;
    /**
     * Kept only so onDestroy can dismiss a popup that is still open.
     */
    private org.dradenex.coloring.book.home.EditHintPopup detailPopup;

    private void setupRecyclerView() {

        recyclerView = rootView.findViewById(R.id.recyclerView);
        // With no works, no adapter is created, so adapter stays null, onResume skips the refresh,
        // and the empty view stays until onCreateView runs again.
        if (artList == null || artList.size() <= 0) {
            rootView.findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            return;
        } else {
            rootView.findViewById(R.id.empty_view).setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setHasFixedSize(true);
        // The same 36 dp is taken off both sides of the screen width when ArtViewHolder and
        // createHolder size each item.
        int spacingInPixels = DisplayUtils.dpToPx(getActivity(), 36);
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(1, spacingInPixels, true));
        me.everything.android.ui.overscroll.OverScrollDecoratorHelper.setUpOverScroll(recyclerView, 0);

        adapter = new ArtAdapter();
        recyclerView.setAdapter(adapter);

    }

    public void showPopup(View displayView, PopupWindow editPopup) {
        // Keeping this reference is what lets onDestroy dismiss the popup; the cast means only an
        // EditHintPopup may be passed. The popup is placed at the top-left of the decor view with
        // no gravity.
        detailPopup = (org.dradenex.coloring.book.home.EditHintPopup) editPopup;
        editPopup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.NO_GRAVITY, 0, 0);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.myart_layout, null);
        artList = org.dradenex.coloring.book.library.LibraryManager.getInstance().getMyWorks();
        setupRecyclerView();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the popup from staying attached to the activity window after the
        // fragment is gone.
        if (detailPopup != null && detailPopup.isShowing()) {
            detailPopup.dismiss();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds every row against artList, so changes made to that list while the fragment was
        // paused show up.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    class ArtViewHolder extends RecyclerView.ViewHolder {
        ImageView image;

        public ArtViewHolder(View itemView) {
            super(itemView);
            int pdd = DisplayUtils.dpToPx(getActivity(), 36);
            // Screen width minus pdd on each side; with pdd at 108 px on a 1080 px wide screen,
            // each item is 864 px square.
            int itemWith = DisplayUtils.getScreenWidth(getActivity()) - 2 * pdd;
            image = itemView.findViewById(R.id.flowers_file);
            image.setMinimumWidth(itemWith);
            image.setMinimumHeight(itemWith);
        }

    }
    class ArtAdapter extends RecyclerView.Adapter<ArtViewHolder> {
        /**
         * Set in createHolder, which runs before the first bind, and used as the Picasso resize
         * target.
         */
        private int itemWidth;

        @Override
        public int getItemCount() {
            return artList == null ? 0 : artList.size();
        }

        @Override
        public ArtViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(ArtViewHolder holder, int position) {
            bindItem(holder, position);
        }

        public void bindItem(final ArtViewHolder holder, final int position) {

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The adapter position is read at tap time rather than captured at bind time,
                    // so it stays right after rows move.
                    int pos = holder.getAdapterPosition();
                    org.dradenex.coloring.book.util.TemplateItem selectedPage = artList.get(holder.getAdapterPosition());
                    // TextUtils.isEmpty treats a null workId and an empty one alike.
                    if (TextUtils.isEmpty(selectedPage.workId)) {
                        //work not created, duplicate it and edit work
                        Intent intent = new Intent(getActivity(), EditActivity.class);
                        // Only fileName, name, category and thumbUrl are copied; the new workId is
                        // the current millisecond time as a string, so the edited copy differs
                        // from its source entry.
                        org.dradenex.coloring.book.util.TemplateItem item = new org.dradenex.coloring.book.util.TemplateItem();
                        item.fileName = selectedPage.fileName;
                        item.name = selectedPage.name;
                        item.category = selectedPage.category;
                        item.workId = "" + System.currentTimeMillis();
                        item.thumbUrl = selectedPage.thumbUrl;
                        intent.putExtra(org.dradenex.coloring.book.library.LibraryManager.EXTRA_PAGE, item);
                        startActivity(intent);
                    } else {
                        org.dradenex.coloring.book.home.EditHintPopup editPopup = new org.dradenex.coloring.book.home.EditHintPopup(getActivity(), artList.get(pos), pos, artList.items, adapter);
                        showPopup(holder.image, editPopup);
                    }
                    return;
                }
            });

            // RGB_565 drops alpha and uses two bytes per pixel instead of four; the image is
            // center-cropped to an itemWidth square.
            Picasso.with(getActivity())
                    .load(artList.get(position).getDisplayUrl())
                    .config(Bitmap.Config.RGB_565)
                    .resize(itemWidth, itemWidth)
                    .centerCrop().into(holder.image);
        }

        public ArtViewHolder createHolder(ViewGroup parent, int viewType) {

            int pdd = DisplayUtils.dpToPx(getActivity(), 36);
            itemWidth = DisplayUtils.getScreenWidth(getActivity()) - 2 * pdd;
            View view = View.inflate(getActivity(), R.layout.item_flowers, null);
            return new ArtViewHolder(view);
        }
    }
}
