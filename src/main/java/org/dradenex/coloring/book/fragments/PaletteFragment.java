/*
 * Edits four color slots shown as ColorBallView balls with hue, saturation and value sliders, and
 * sends each chosen color to the host activity. Clicking a ball selects it, reports its color and
 * moves the sliders to match. Color changes from the hue slider go to applyColor, which writes the
 * color into the selected ball and its slot. Slot colors are static, so edits outlive the view and
 * are restored when the view is rebuilt.
 */
package org.dradenex.coloring.book.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.dradenex.coloring.book.R;
import org.dradenex.coloring.book.home.WorkActionListener;
import org.dradenex.coloring.book.ui.ColorBallView;
import org.dradenex.coloring.book.ui.ColorHueSlider;
import org.dradenex.coloring.book.ui.ColorSaturationSlider;
import org.dradenex.coloring.book.ui.ColorValueSlider;

public class PaletteFragment extends Fragment {

    private View backButton, eyedropperButton;

    /**
     * Colors of the four slots in ball order; applyColor writes here and onCreateView repaints the
     * balls from it.
     */
    private static int[] slotColors = new int[]{
            Color.parseColor("#ffe256"), Color.parseColor("#5fbffd"), Color.parseColor("#ff61ea"), Color.parseColor("#ff6767")
    };

    ColorHueSlider hueSlider;

    ColorSaturationSlider saturationSlider;

    ColorValueSlider valueSlider;

    /**
     * The four balls in slot order; a ball's tag must be its slot number plus one, since
     * applyColor maps the tag back to a slot.
     */
    private ColorBallView[] ballViews = new ColorBallView[4];

    private static int selectedSlot = -1;

    /**
     * The sliders take their positions from the selected ball's main color.
     */
    public void refreshSliders() {
        // Syncing the sliders switches the eyedropper off without calling onPickingModeChanged.
        eyedropperButton.setSelected(false);
        hueSlider.setProgressByColor(getSelectedBall().getMainColor());
        saturationSlider.setProgressByColor(getSelectedBall().getMainColor());
        valueSlider.setProgressByColor(getSelectedBall().getMainColor());
    }

    /**
     * The slot comes from the ball's tag, e.g. tag "3" gives index 2, so the color persists in
     * slotColors as well as on the ball.
     */
    public void applyColor(int color) {
        ColorBallView ball = getSelectedBall();
        if(ball != null) {
            int selectedIndex = Integer.parseInt(ball.getTag().toString())-1;
            slotColors[selectedIndex] = color;
            ball.setMainColor(color);
            ball.invalidate();
            if(getActivity() instanceof WorkActionListener) {
                ((WorkActionListener)getActivity()).onColorSelected(color);
            }
        }
    }

    /**
     * Returns the first selected ball in slot order, falling back to slot 0 when no ball is
     * selected.
     */
    public ColorBallView getSelectedBall() {
        for(int i=0; i< ballViews.length; i++) {
            if(ballViews[i].isSelected()) {
                return ballViews[i];
            }
        }
        return ballViews[0];
    }

    /**
     * Clears every ball before selecting one, so at most one ball shows as selected; slot must be
     * 0 to 3.
     */
    public void selectBall(int slot) {
        for(int i=0;i< ballViews.length; i++) {
            ballViews[i].setSelected(false);
        }
        ballViews[slot].setSelected(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_palette2,null);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ballViews[0] = view.findViewById(R.id.radioBtn1);
        ballViews[1] = view.findViewById(R.id.radioBtn2);
        ballViews[2] = view.findViewById(R.id.radioBtn3);
        ballViews[3] = view.findViewById(R.id.radioBtn4);
        for(int i =0; i< ballViews.length; i++) {
            // Each ball is painted from the static slot colors, so edits made before the view was
            // rebuilt reappear.
            ballViews[i].setMainColor(slotColors[i]);
            final int slot = i;
            ballViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectBall(slot);
                    if(getActivity() instanceof WorkActionListener) {
                        ((WorkActionListener)getActivity()).onColorSelected(ballViews[slot].getMainColor());
                    }
                    // The sliders are looked up after this listener is created; they are read only
                    // when a click runs.
                    hueSlider.setProgressByColor(ballViews[slot].getMainColor());
                    saturationSlider.setProgressByColor(ballViews[slot].getMainColor());
                    valueSlider.setProgressByColor(ballViews[slot].getMainColor());
                }
            });
        }
        // The first slot is selected on every view creation, whatever slot was selected before.
        selectBall(0);

        hueSlider = view.findViewById(R.id.pickerBar);
        saturationSlider = view.findViewById(R.id.saturationBar);
        valueSlider = view.findViewById(R.id.valueBar);
        // The saturation and value sliders are attached to the hue slider, and only the hue
        // slider's color listener reaches applyColor.
        hueSlider.attachSaturationSlider(saturationSlider);
        hueSlider.attachValueSlider(valueSlider);
        hueSlider.setOnColorChangedListener(new ColorHueSlider.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color) {
                applyColor(color);
            }
        });

        if(getActivity() instanceof WorkActionListener) {
            ((WorkActionListener)getActivity()).onColorSelected(getSelectedBall().getMainColor());
        }

        backButton = view.findViewById(R.id.backBtn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(getActivity() instanceof WorkActionListener) {
                    ((WorkActionListener)getActivity()).onItemSelected(1);
                }
            }
        });
        eyedropperButton = view.findViewById(R.id.eyedropperBtn);
        eyedropperButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the eyedropper state and tells the host whether picking mode is now on.
                eyedropperButton.setSelected(!eyedropperButton.isSelected());
                if(getActivity() instanceof WorkActionListener) {
                    ((WorkActionListener)getActivity()).onPickingModeChanged(eyedropperButton.isSelected());
                }
            }
        });

        // Runs after all three sliders are found, so they start at the selected ball's color.
        hueSlider.setProgressByColor(getSelectedBall().getMainColor());
        saturationSlider.setProgressByColor(getSelectedBall().getMainColor());
        valueSlider.setProgressByColor(getSelectedBall().getMainColor());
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
