package org.dradenex.coloring.book.coloring2;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.MaterialDialog;

import org.dradenex.coloring.book.R;
import org.dradenex.coloring.book.TestApp;
import org.dradenex.coloring.book.fragments.PaletteFragment;
import org.dradenex.coloring.book.library.LibraryManager;
import org.dradenex.coloring.book.util.TemplateItem;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The smooth editor's screen. Its GL thread takes queued events but never draws here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SmoothEditTest {
    private SmoothEditActivity activity;
    private ColoringView canvas;

    @Before
    public void setUp() throws Exception {
        TemplateItem page = TestApp.freshLibrary().findCategoryById("garden").get(0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SmoothEditActivity.class);
        intent.putExtra(LibraryManager.EXTRA_PAGE, page);
        activity = Robolectric.buildActivity(SmoothEditActivity.class, intent).setup().get();
        canvas = (ColoringView) ((ViewGroup) activity.findViewById(R.id.painting_container)).getChildAt(0);
    }

    @Test
    public void opensWithThePaletteAndAChosenColourReachesTheCanvas() throws Exception {
        Fragment bar = activity.getSupportFragmentManager().findFragmentById(R.id.bottomToolbar);
        assertTrue(bar instanceof PaletteFragment);

        bar.getView().findViewById(R.id.radioBtn3).performClick();
        final Field brush = ColoringRenderer.class.getDeclaredField("selectedColor");
        brush.setAccessible(true);
        TestApp.waitFor(new TestApp.Condition() {
            @Override
            public boolean holds() throws Exception {
                return brush.getInt(canvas.renderer) == Color.parseColor("#ff61ea");
            }
        });
    }

    @Test
    public void shareWithNothingPaintedShowsTheInfoDialog() {
        shadowOf(activity).clickMenuItem(R.id.shareButton);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof MaterialDialog && dialog.isShowing());
        assertEquals(activity.getString(R.string.do_nothing), ((MaterialDialog) dialog).getContentView().getText().toString());
    }
}
