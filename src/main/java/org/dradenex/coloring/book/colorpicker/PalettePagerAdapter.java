/*
 * Feeds palette pages to a RecyclerView pager from three prebuilt sets, extended ("default"),
 * standard and recent, and swaps which set is active. The constructor builds every fragment and
 * palette list up front, then picks the active set from the stored "paletteTYPE" pref.
 * switchPaletteType swaps the set, refreshes the pager, saves the pref and returns the page
 * remembered for that set, and savePosition records pages for the current set. Adapter types 0
 * default, 1 standard and 2 recent differ from the fragment kinds 2, 1 and 3.
 */
package org.dradenex.coloring.book.colorpicker;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.lsjwzh.widget.recyclerviewpager.FragmentStatePagerAdapter;

import java.util.ArrayList;

import org.dradenex.coloring.book.ColoringApplication;

public class PalettePagerAdapter extends FragmentStatePagerAdapter {
    /**
     * The active lists are references to one of the three sets below, not copies, and every pager
     * call reads them.
     */
    ArrayList<PaletteFragment> activeFragments = new ArrayList<>();
    ArrayList<ColorPalette> activePalettes = new ArrayList<>();

    ArrayList<PaletteFragment> standardFragments = new ArrayList<>();
    ArrayList<ColorPalette> standardPalettes = new ArrayList<>();

    ArrayList<PaletteFragment> recentFragments = new ArrayList<>();
    ArrayList<ColorPalette> recentPalettes = new ArrayList<>();

    ArrayList<PaletteFragment> defaultFragments = new ArrayList<>();
    ArrayList<ColorPalette> defaultPalettes = new ArrayList<>();

    private int paletteType = 0;
    private int recentPosition = 0;

    private int standardPosition = 0;

    private int defaultPosition = 0;

    public PalettePagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);

        // A fragment is made only for a palette that is not a SwatchPalette, while the palette
        // list keeps every entry.
        for (int i = 0; i < PaletteData.extendedPalettes.length; i++) {
            if (!(PaletteData.extendedPalettes[i] instanceof SwatchPalette)) {
                defaultFragments.add(PaletteFragment.newExtendedInstance(i));
            }
            defaultPalettes.add(PaletteData.extendedPalettes[i]);
        }

        for (int i = 0; i < PaletteData.standardPalettes.length; i++) {
            if (!(PaletteData.standardPalettes[i] instanceof SwatchPalette)) {
                standardFragments.add(PaletteFragment.newStandardInstance(i));
            }
            standardPalettes.add(PaletteData.standardPalettes[i]);
        }

        // Every recent palette gets a page, and newRecentInstance loads its stored colors at this
        // point.
        for (int i = 0; i < PaletteData.recentPalettes.length; i++) {
            recentFragments.add(PaletteFragment.newRecentInstance(i));
            recentPalettes.add(PaletteData.recentPalettes[i]);
        }

        // A stored value other than 0, 1 or 2 leaves the active lists empty, so the pager shows no
        // pages.
        paletteType = ColoringApplication.getInstance().getIntPref("paletteTYPE", 0);
        if(paletteType == 0){
            activeFragments = defaultFragments;
            activePalettes = defaultPalettes;
        }

        if(paletteType == 1){
            activeFragments = standardFragments;
            activePalettes = standardPalettes;
        }
        if(paletteType == 2){
            activeFragments = recentFragments;
            activePalettes = recentPalettes;
        }
    }

    public int getFragmentCount() {
        return activeFragments.size();
    }

    public PaletteFragment getFragment(int index) {
        return activeFragments.get(index);
    }

    @Override
    public int getItemCount() {
        return activeFragments.size();
    }

    /**
     * Always hands back the same prebuilt fragment instance and ignores the saved state.
     */
    @Override
    public Fragment getItem(int index, Fragment.SavedState inst) {
        return activeFragments.get(index);
    }

    /**
     * Left empty, so the fragments stay in the lists for reuse.
     */
    @Override
    public void onDestroyItem(int index, Fragment object) {
    }

    // Switches the shown palette set and returns the page position remembered for it.
    public int switchPaletteType(int type) {
        // For an unknown type the active set is unchanged and 0 is returned, yet the type is still
        // saved. For example, after savePosition(3) while type 1 was shown, switchPaletteType(1)
        // returns 3.
        int newIndex = 0;
        int position = 0;
        if(type == 0){
            position = defaultPosition;
            activeFragments = defaultFragments;
            activePalettes = defaultPalettes;
            notifyDataSetChanged();
            newIndex = position;
        }

        if(type == 1){
            position = standardPosition;
            activeFragments = standardFragments;
            activePalettes = standardPalettes;
            notifyDataSetChanged();
            newIndex = position;
        }

        if(type == 2){
            position = recentPosition;
            activeFragments = recentFragments;
            activePalettes = recentPalettes;
            notifyDataSetChanged();
            newIndex = position;
        }

        paletteType = type;
        ColoringApplication.getInstance().putIntPref("paletteTYPE", paletteType);

        return newIndex;
    }

    public ColorPalette getPalette(int position) {
        return activePalettes.get(position);
    }

    /**
     * The position is recorded against the current paletteType, so call this before
     * switchPaletteType to remember the page being left.
     */
    public void savePosition(int position) {
        if(paletteType == 0)
            defaultPosition = position;

        if(paletteType == 1)
            standardPosition = position;

        if(paletteType == 2)
            recentPosition = position;

    }


}
