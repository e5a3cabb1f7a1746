/*
 * Robolectric tests of PickerView's swatch buttons. Each test gets a PickerView inflated in a
 * themed activity, with a listener that records the picked colour. Taps run through the main
 * looper, and the test then checks whether a dialog opened. Swatches of fixed palettes are picked
 * at once. Stored palettes open an editor for an unsaved slot, or the HSV picker for a saved slot
 * that is already selected. The last test checks which recent slot a new colour takes.
 */
package org.dradenex.coloring.book.colorpicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.dradenex.coloring.book.ColoringApplication;
import org.dradenex.coloring.book.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaletteTest {
    PickerView picker;
    /**
     * Null until the listener fires; JUnit makes a new instance for each test, so it never carries
     * over between tests.
     */
    Integer picked;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The theme is set before inflation so the picker's views are created under AppTheme.
        activity.setTheme(R.style.AppTheme);
        picker = (PickerView) View.inflate(activity, R.layout.picker_view, null);
        picker.setPickerChangedListener(new PickerView.PickerChangedListener() {
            @Override
            public void onColorPicked(PickerView pickerView, Integer color) {
                picked = color;
            }
        });
    }

    /**
     * The test takes child i of radioGroup1 to be swatch i of the current palette.
     */
    View button(int i) {
        return ((ViewGroup) picker.findViewById(R.id.radioGroup1)).getChildAt(i);
    }

    /**
     * Clicks, then drains the main looper so a dialog posted by the click is shown. Then it
     * returns the latest dialog, which is null if none was shown since the last reset.
     */
    Dialog tap(int i) {
        button(i).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void fixedPaletteSwatchIsPickedAtOnce() {
        picker.setPalette(PaletteData.hues[2]);
        assertNull(tap(3));
        assertEquals(Integer.valueOf(PaletteData.hues[2].colors[3]), picked);
        assertTrue(button(3).isSelected());
        assertEquals(Integer.valueOf(PaletteData.hues[2].colors[3]), picker.getCheckedColor());
    }

    @Test
    public void storedSwatchIsEditedUntilSavedOrWhenTappedSelected() {
        ColoringApplication app = ColoringApplication.getInstance();
        // Slot 0 holds a gradient, never saved: the palette dialog edits it.
        app.putIntPref("PICKER_COLORS_palette1_0", PaletteData.gradients[0].colors[0]);
        StoredPalette palette = PaletteData.recentPalettes[0];
        palette.loadColors();
        picker.setPalette(palette);

        Dialog dialog = tap(0);
        assertTrue(dialog instanceof ColorPickerDialog);
        ViewGroup content = (ViewGroup) dialog.findViewById(android.R.id.content);
        ViewGroup rows = (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        // A title and a swatch row a fixed palette, gradients first: this is the first hue palette.
        ((ViewGroup) rows.getChildAt(2 * PaletteData.gradients.length + 1)).getChildAt(4).performClick();
        int hue = PaletteData.hues[0].colors[4];
        // Picking in the dialog stores the colour in the slot and its preference, and also reports
        // it through the listener.
        assertEquals(hue, palette.colors[0]);
        assertEquals(hue, app.getIntPref("PICKER_COLORS_palette1_0", 0));
        assertEquals(Integer.valueOf(hue), picked);
        assertTrue(button(0).isSelected());

        // Saved now, but selected: tapped again it opens the picker, an opaque colour the HSV one.
        assertTrue(tap(0) instanceof com.azeesoft.lib.colorpicker.ColorPickerDialog);
        // A saved slot that is not selected is simply picked.
        palette.saveColor(1, 0xff102030);
        picker.setPalette(palette);
        // Clears the latest dialog so the null check below reflects this tap alone.
        ShadowDialog.reset();
        assertNull(tap(1));
        assertEquals(Integer.valueOf(0xff102030), picked);
        assertTrue(button(1).isSelected());
    }

    @Test
    public void newRecentColoursFillEverySlotOldestFirstTheLastToo() {
        // Fresh slots hold no colour yet and are stamped 0..8, so slot 0 is the oldest.
        PaletteData.recentPalettes[2].loadColors();
        // Nine distinct new colours return slots 0 through 8 in turn. Each call therefore moves on
        // to the next-oldest slot, and the ninth slot is used before any reuse.
        for (int i = 0; i < 9; i++) {
            assertEquals(i, RecentPaletteFragment.indexForRecentColor(0xff000001 + i));
        }
    }
}
