/*
 * Shows a horizontal strip of paint swatches for one of nine palette groups picked with radio
 * buttons, and reports the chosen color to the host activity through WorkActionListener. The radio
 * listener sets the group index, and ColorAdapter then loads that group's color array, scrolls to
 * the remembered swatch and reports its color. Tapping a swatch stores its position for the
 * current group, redraws the old and new swatches and reports the color. The group index and
 * per-group positions are static, so they outlive the view and any fragment instance in the same
 * process.
 */
package org.dradenex.coloring.book.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.dradenex.coloring.book.util.DisplayUtils;

import org.dradenex.coloring.book.R;
import org.dradenex.coloring.book.home.WorkActionListener;

public class PaintColorFragment extends Fragment {

    /**
     * Index of the current palette group, 0 to 8; it indexes both selectedSlots and radioIds.
     */
    private static int selectedIndex = 0;

    // Selected color position for each palette group
    private static int[] selectedSlots = new int[]{4,4,4,4,4,4,4,4,4};

    /**
     * Horizontal list that ColorAdapter fills with the swatches of the current group.
     */
    private RecyclerView colorList;

    private RadioButton firstRadio, secondRadio, thirdRadio, fourthRadio, fifthRadio,
            sixthRadio, seventhRadio, eighthRadio, ninthRadio;

    private RadioGroup colorGroup;

    private View moreColorButton;

    /**
     * Radio button ids in group order, so radioIds[selectedIndex] is the button for the current
     * group; this order must match the cases of the checked-change switch.
     */
    private int[] radioIds = new int[]{
            R.id.paintFirstRadioBtn,
            R.id.paintSecondRadioBtn,
            R.id.paintThirdRadioBtn,
            R.id.paintFourthRadioBtn,
            R.id.paintFifthRadioBtn,
            R.id.paintSixthRadioBtn,
            R.id.paintSeventhRadioBtn,
            R.id.paintEighthRadioBtn,
            R.id.paintNinthRadioBtn
    };

    private ColorAdapter colorAdapter;

    class ColorViewHolder extends RecyclerView.ViewHolder {

        public ColorViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Holds the current group's colors; the list is empty until loadColors fills it.
     */
    class ColorAdapter extends RecyclerView.Adapter {

        /**
         * Colors of the current group as loaded from an integer array resource; null until the
         * first loadColors call.
         */
        int[] colors = null;

        @Override
        public int getItemCount() {
            if(colors != null) {
                return colors.length;
            }
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return createColorHolder(viewGroup, i);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            bindColor((ColorViewHolder) viewHolder, i);
        }

        /**
         * Highlights a swatch when its position equals the stored slot of the current group, so
         * the highlight follows group changes after a full rebind.
         */
        public void bindColor(ColorViewHolder colorHolder, final int position) {
            colorHolder.itemView.setSelected(selectedSlots[selectedIndex] == position);
            colorHolder.itemView.setBackgroundColor(colors[position]);
            colorHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The click captures this bind's position, which is why selectColor rebinds
                    // both the old and the new positions.
                    selectColor(position);
                }
            });
        }

        /**
         * Each holder is a bare ImageView whose icon is drawn over the background color that
         * bindColor sets.
         */
        public ColorViewHolder createColorHolder(ViewGroup viewGroup, int i) {
            ImageView imageView = new ImageView(getContext());
            imageView.setImageResource(R.drawable.ic_paint_color);
            // Each swatch is one eighth of the screen width, e.g. 1080 px gives 135 px.
            int size = DisplayUtils.getScreenWidth(getContext())/8;
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(size, RecyclerView.LayoutParams.MATCH_PARENT);
            imageView.setLayoutParams(params);
            return new ColorViewHolder(imageView);
        }

        /**
         * Reports the stored swatch of the current group without changing the selection; nothing
         * is sent before colors are loaded or when the host does not implement WorkActionListener.
         */
        public void updateSelectedColor() {
            // The length check keeps a stored position past the end of a shorter array from being
            // reported.
            final int position = selectedSlots[selectedIndex];
            if(getActivity() instanceof WorkActionListener) {
                if(colors != null && colors.length> position) {
                    ((WorkActionListener)getActivity()).onColorSelected(colors[position]);
                }
            }
        }

        /**
         * selectedIndex must already point to the group being loaded, because the scroll target is
         * read from selectedSlots[selectedIndex].
         */
        public void loadColors(int colorId) {
            colors = getResources().getIntArray(colorId);
            notifyDataSetChanged();
            colorList.smoothScrollToPosition(selectedSlots[selectedIndex]);
        }

        /**
         * The new position is stored before the notify calls, so bindColor sees the new selection
         * when the two rows are rebound.
         */
        public void selectColor(int position) {
            final int oldPosition = selectedSlots[selectedIndex];
            selectedSlots[selectedIndex] = position;
            // Selecting the swatch that is already selected skips the redraw, but its color is
            // still sent again.
            if(oldPosition != position) {
                notifyItemChanged(oldPosition);
                notifyItemChanged(position);
            }
            if(getActivity() instanceof WorkActionListener) {
                if(colors != null && colors.length > position) {
                    ((WorkActionListener)getActivity()).onColorSelected(colors[position]);
                }
            }
        }
    }

    /**
     * The checked-change listener is registered before the adapter exists, so its null checks
     * cover any checked change that fires before the adapter is created.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_paint_color,null);
        colorGroup = view.findViewById(R.id.paintRadioGroup);
        firstRadio = view.findViewById(R.id.paintFirstRadioBtn);
        secondRadio = view.findViewById(R.id.paintSecondRadioBtn);
        thirdRadio = view.findViewById(R.id.paintThirdRadioBtn);
        fourthRadio = view.findViewById(R.id.paintFourthRadioBtn);
        fifthRadio = view.findViewById(R.id.paintFifthRadioBtn);
        sixthRadio = view.findViewById(R.id.paintSixthRadioBtn);
        seventhRadio = view.findViewById(R.id.paintSeventhRadioBtn);
        eighthRadio = view.findViewById(R.id.paintEighthRadioBtn);
        ninthRadio = view.findViewById(R.id.paintNinthRadioBtn);
        colorList = view.findViewById(R.id.recyclerView);
        moreColorButton = view.findViewById(R.id.morePaintColorBtn);
        moreColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends item 3 to the host activity; the handling is left to WorkActionListener.
                if(getActivity() instanceof WorkActionListener) {
                    ((WorkActionListener)getActivity()).onItemSelected(3);
                }
            }
        });

        colorGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // Each case sets the group index before loading its array. For example, the third
                // button sets index 2, loads paint_color_03 and scrolls to selectedSlots[2], which
                // is 4 unless changed.
                switch (checkedId) {
                    case R.id.paintFirstRadioBtn:
                        selectedIndex = 0;
                        if(colorAdapter != null) {
                            colorAdapter.loadColors(R.array.paint_color_01);
                        }
                        break;
                    case R.id.paintSecondRadioBtn:
                        selectedIndex = 1;
                        if(colorAdapter != null) {
                            colorAdapter.loadColors(R.array.paint_color_02);
                        }
                        break;
                    case R.id.paintThirdRadioBtn:
                        selectedIndex = 2;
                        if(colorAdapter != null) {
                            colorAdapter.loadColors(R.array.paint_color_03);
                        }
                        break;
                    case R.id.paintFourthRadioBtn:
                        selectedIndex = 3;
                        if(colorAdapter != null) {
                            colorAdapter.loadColors(R.array.paint_color_04);
                        }
                        break;
                    case R.id.paintFifthRadioBtn:
                        selectedIndex = 4;
                        if(colorAdapter != null) {
                            colorAdapter.loadColors(R.array.paint_color_05);
                        }
                        break;
                    case R.id.paintSixthRadioBtn:
                        selectedIndex = 5;
                        if(colorAdapter != null) {
                            colorAdapter.loadColors(R.array.paint_color_06);
                        }
                        break;
                    case R.id.paintSeventhRadioBtn:
                        selectedIndex = 6;
                        if(colorAdapter != null) {
                            colorAdapter.loadColors(R.array.paint_color_07);
                        }
                        break;
                    case R.id.paintEighthRadioBtn:
                        selectedIndex = 7;
                        if(colorAdapter != null) {
                            colorAdapter.loadColors(R.array.paint_color_08);
                        }
                        break;
                    case R.id.paintNinthRadioBtn:
                        selectedIndex = 8;
                        if(colorAdapter != null) {
                            colorAdapter.loadColors(R.array.paint_color_09);
                        }
                        break;
                }
                // Runs after the switch so the host gets the remembered swatch of the newly loaded
                // group, e.g. colors[4] of a group never touched.
                if(colorAdapter != null) {
                    colorAdapter.updateSelectedColor();
                }
            }
        });
        colorAdapter = new ColorAdapter();
        LinearLayoutManager layoutManage = new LinearLayoutManager(getContext());
        layoutManage.setOrientation(LinearLayoutManager.HORIZONTAL);
        colorList.setLayoutManager(layoutManage);
        colorList.setHasFixedSize(true);
        colorList.setAdapter(colorAdapter);
        // Restores the last group when the view is recreated; a change of checked button runs the
        // listener above, which loads that group's colors.
        colorGroup.check(radioIds[selectedIndex]);
        // Reports the stored swatch when colors are already loaded; with no colors loaded nothing
        // is sent.
        colorAdapter.updateSelectedColor();
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
