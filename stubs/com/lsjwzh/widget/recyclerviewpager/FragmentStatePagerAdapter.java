// Stand-in for com.lsjwzh.widget.recyclerviewpager.FragmentStatePagerAdapter (RecyclerViewPager library):
// a RecyclerView adapter that shows one fragment a page. Each page is a container with a generated
// view id; the page's fragment is added to it while it is on screen and removed, with its saved
// state kept for the next getItem, when it leaves.
package com.lsjwzh.widget.recyclerviewpager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public abstract class FragmentStatePagerAdapter extends RecyclerView.Adapter<FragmentStatePagerAdapter.PageHolder> {

    private final FragmentManager fragmentManager;
    private final SparseArray<Fragment.SavedState> states = new SparseArray<>();

    public FragmentStatePagerAdapter(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    @Override
    public abstract int getItemCount();

    /** Returns the fragment of a page; state is what the page's last fragment saved, or null. */
    public abstract Fragment getItem(int position, Fragment.SavedState state);

    /** Called when a page's fragment has been taken off its container. */
    public abstract void onDestroyItem(int position, Fragment fragment);

    @Override
    public PageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        FrameLayout container = new FrameLayout(parent.getContext());
        container.setId(ViewCompat.generateViewId());
        container.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return new PageHolder(container);
    }

    @Override
    public void onBindViewHolder(PageHolder holder, int position) {
        removeFragment(holder);
        holder.position = position;
        scheduleAttach(holder);
    }

    @Override
    public void onViewAttachedToWindow(PageHolder holder) {
        scheduleAttach(holder);
    }

    @Override
    public void onViewDetachedFromWindow(PageHolder holder) {
        removeFragment(holder);
    }

    @Override
    public void onViewRecycled(PageHolder holder) {
        removeFragment(holder);
        holder.position = RecyclerView.NO_POSITION;
    }

    // The fragment manager finds the container through the window, so the fragment is added once
    // the current layout pass is over and the container is in place.
    private void scheduleAttach(final PageHolder holder) {
        holder.itemView.post(new Runnable() {
            @Override
            public void run() {
                if (holder.fragment == null && holder.position != RecyclerView.NO_POSITION
                        && holder.itemView.getParent() != null && !fragmentManager.isDestroyed()) {
                    addFragment(holder);
                }
            }
        });
    }

    private void addFragment(PageHolder holder) {
        Fragment fragment = getItem(holder.position, states.get(holder.position));
        // A fragment instance can only live in one container: take it off the old one first.
        if (fragment.isAdded()) {
            fragmentManager.beginTransaction().remove(fragment).commitNowAllowingStateLoss();
        }
        fragmentManager.beginTransaction().add(holder.itemView.getId(), fragment).commitNowAllowingStateLoss();
        holder.fragment = fragment;
    }

    private void removeFragment(PageHolder holder) {
        Fragment fragment = holder.fragment;
        holder.fragment = null;
        if (fragment == null || !fragment.isAdded() || fragment.getId() != holder.itemView.getId()
                || fragmentManager.isDestroyed()) {
            return;
        }
        states.put(holder.position, fragmentManager.saveFragmentInstanceState(fragment));
        fragmentManager.beginTransaction().remove(fragment).commitNowAllowingStateLoss();
        onDestroyItem(holder.position, fragment);
    }

    public static class PageHolder extends RecyclerView.ViewHolder {
        Fragment fragment;
        int position = RecyclerView.NO_POSITION;

        PageHolder(View itemView) {
            super(itemView);
        }
    }
}
