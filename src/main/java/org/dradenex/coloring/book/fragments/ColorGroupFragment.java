/*
 * Shows a horizontal strip of colour-group tiles, each an icon with a name, and routes taps on
 * them. The adapter pairs the string array color_group_name with a fixed list of seven icon ids by
 * position, so the array may hold at most seven names. Tapping tile 0 or 1 asks the hosting
 * EditActivity to select item 1 or 3. Tiles 2 to 6 replace the bottomToolbar container with a
 * ColorListFragment for a matching colour array and push the change onto the back stack.
 */
package org.dradenex.coloring.book.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.dradenex.coloring.book.R;
import org.dradenex.coloring.book.home.EditActivity;
import org.dradenex.coloring.book.util.DisplayUtils;

public class ColorGroupFragment extends Fragment {
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_color_group, null);
        // The layout is inflated with no parent, so its root gets no layout params from XML and
        // they are set here to fill the container.
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        GroupAdapter adapter = new GroupAdapter();
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        // Horizontal orientation turns the list into a single scrollable row of tiles.
        mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        return view;
    }

    /**
     * Builds one tile per name and sets a click handler on each tile when it is bound.
     */
    class GroupAdapter extends RecyclerView.Adapter<GroupViewHolder> {
        public String[] names;
        public int[] icons;

        public GroupAdapter() {
            // The item count follows this array's length, while icons is indexed by the same
            // position, so both must stay in the same order and a name past the seventh would
            // overflow icons.
            names = ColorGroupFragment.this.getResources().getStringArray(R.array.color_group_name);
            icons = new int[]{R.drawable.ic_jichuse_normal, R.drawable.ic_tiaoseban_normal, R.drawable.ic_gudian_normal,
                    R.drawable.ic_huahui_normal, R.drawable.ic_tangguo_normal, R.drawable.ic_tianyuan_normal,
                    R.drawable.ic_xingchen_normal,};
        }

        @Override
        public int getItemViewType(int pos) {
            // Defers to the default, so all tiles share one view type.
            return super.getItemViewType(pos);
        }

        @Override
        public int getItemCount() {
            return names.length;
        }

        @Override
        public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(GroupViewHolder holder, int position) {
            bindHolder(holder, position);
        }

        public void bindHolder(final GroupViewHolder holder, int position) {
            holder.icon.setImageResource(icons[position]);
            holder.label.setText(names[position]);
            // The position is stored on the view as a tag, so the listener reads the value from
            // the latest bind even after the holder is recycled.
            holder.itemView.setTag(position);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Casting the tag unboxes an Integer; any exception thrown while handling
                        // the tap is caught below and dropped, so a failed tap does nothing.
                        int pos = (int) view.getTag();
                        if (pos == 0) {
                            // When the fragment is detached, getActivity() is null and instanceof
                            // is false, so the first two tiles then do nothing.
                            if (getActivity() instanceof EditActivity) {
                                ((EditActivity) getActivity()).onItemSelected(1);
                            }
                        } else if (pos == 1) {
                            if (getActivity() instanceof EditActivity) {
                                ((EditActivity) getActivity()).onItemSelected(3);
                            }
                        } else if (pos == 2) {
                            // Tiles 2 to 6 run the same transaction, differing only in the colour
                            // array passed to ColorListFragment.newInstance.
                            FragmentTransaction transaction = getFragmentManager().beginTransaction();
                            // The back-stack entry lets Back undo the replacement and bring the
                            // previous fragment back into bottomToolbar.
                            transaction.addToBackStack(null);
                            // The animations are set before replace because a transaction applies
                            // them only to operations added after the call.
                            transaction.setCustomAnimations(R.anim.bottombar_in_animation, R.anim.bottombar_out_animation);
                            ColorListFragment colorFragment = ColorListFragment.newInstance(R.array.gudian_paint_color);
                            transaction.replace(R.id.bottomToolbar, colorFragment);
                            transaction.commit();
                        } else if (pos == 3) {
                            FragmentTransaction transaction = getFragmentManager().beginTransaction();
                            transaction.addToBackStack(null);
                            transaction.setCustomAnimations(R.anim.bottombar_in_animation, R.anim.bottombar_out_animation);
                            ColorListFragment colorFragment = ColorListFragment.newInstance(R.array.huahui_paint_color);
                            transaction.replace(R.id.bottomToolbar, colorFragment);
                            transaction.commit();
                        } else if (pos == 4) {
                            FragmentTransaction transaction = getFragmentManager().beginTransaction();
                            transaction.addToBackStack(null);
                            transaction.setCustomAnimations(R.anim.bottombar_in_animation, R.anim.bottombar_out_animation);
                            ColorListFragment colorFragment = ColorListFragment.newInstance(R.array.tangguo_paint_color);
                            transaction.replace(R.id.bottomToolbar, colorFragment);
                            transaction.commit();
                        } else if (pos == 5) {
                            FragmentTransaction transaction = getFragmentManager().beginTransaction();
                            transaction.addToBackStack(null);
                            transaction.setCustomAnimations(R.anim.bottombar_in_animation, R.anim.bottombar_out_animation);
                            ColorListFragment colorFragment = ColorListFragment.newInstance(R.array.tianyuan_paint_color);
                            transaction.replace(R.id.bottomToolbar, colorFragment);
                            transaction.commit();
                        } else if (pos == 6) {
                            FragmentTransaction transaction = getFragmentManager().beginTransaction();
                            transaction.addToBackStack(null);
                            transaction.setCustomAnimations(R.anim.bottombar_in_animation, R.anim.bottombar_out_animation);
                            ColorListFragment colorFragment = ColorListFragment.newInstance(R.array.xingchen_paint_color);
                            transaction.replace(R.id.bottomToolbar, colorFragment);
                            transaction.commit();
                        }
                    } catch (Exception ignored) {
                    }
                }
            });
        }

        public GroupViewHolder createHolder(ViewGroup parent, int viewType) {
            // Each tile is 60 dp wide and as tall as the strip; View.inflate with no parent drops
            // the XML layout params, so they are set here.
            View view = View.inflate(getContext(), R.layout.item_color_group, null);
            ViewGroup.LayoutParams itemLayoutParams = new ViewGroup.LayoutParams(DisplayUtils.dpToPx(
                    getContext(), 60), ViewGroup.LayoutParams.MATCH_PARENT);
            view.setLayoutParams(itemLayoutParams);
            return new GroupViewHolder(view);
        }
    }

    /**
     * Caches the icon and label views once per tile, so binding does not repeat the view lookups.
     */
    class GroupViewHolder extends RecyclerView.ViewHolder {

        public ImageView icon;
        public TextView label;

        public GroupViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.itemImageView);
            label = itemView.findViewById(R.id.itemTextView);
        }
    }
}
