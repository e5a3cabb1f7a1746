/*
 * Tests SmoothEditActivity under Robolectric. Each test gets a fresh library and opens the first
 * page of the garden category, passed in as the page extra. The tests reach into ColoringRenderer
 * by reflection: they read selectedColor and listener, and they set its view-state fields. Any
 * check that needs work from other threads goes through TestApp.waitFor, which advances the main
 * looper between polls.
 */
package org.dradenex.coloring.book.coloring2;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.view.View;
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
import java.lang.reflect.Method;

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
        // The coloring view is taken as the first child of painting_container, so the layout must
        // keep it in that place.
        canvas = (ColoringView) ((ViewGroup) activity.findViewById(R.id.painting_container)).getChildAt(0);
    }

    @Test
    public void opensWithThePaletteAndAChosenColourReachesTheCanvas() throws Exception {
        Fragment bar = activity.getSupportFragmentManager().findFragmentById(R.id.bottomToolbar);
        assertTrue(bar instanceof PaletteFragment);

        // Taps the palette's third button, then expects the renderer's selectedColor to become
        // #ff61ea; the value is polled rather than checked once.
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

    @Test
    public void aShareThatFailsTakesTheLoadingOverlayDown() throws Exception {
        Field field = ColoringRenderer.class.getDeclaredField("listener");
        field.setAccessible(true);
        PaintListener listener = (PaintListener) field.get(canvas.renderer);
        // Calling onFinished and then onPainted(1) on the renderer's listener makes the work count
        // as painted. Share then takes the save path instead of the do_nothing dialog that the
        // previous test expects.
        listener.onFinished();
        listener.onPainted(1);
        final View loading = activity.findViewById(R.id.loadingLayout);
        // With no GL here the capture finds no image, so the save fails.
        shadowOf(activity).clickMenuItem(R.id.shareButton);
        // The overlay must be up right after the click, before any save result has come back.
        assertEquals(View.VISIBLE, loading.getVisibility());
        TestApp.waitFor(new TestApp.Condition() {
            @Override
            public boolean holds() {
                return loading.getVisibility() == View.GONE;
            }
        });
        // After the failed share, back must still finish the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aColourPickedBeforeTheRegionsAreBuiltIsNone() throws Exception {
        // The page is on screen in a 100 x 100 view; its regions are still being built.
        set("imageTexture", new Texture(0, 100, 100, 128, 128));
        set("viewWidth", 100);
        set("viewHeight", 100);
        set("aspect", 1f);
        // Run by hand so the matrices follow the fields set just above.
        Method update = ColoringRenderer.class.getDeclaredMethod("updateMatrices");
        update.setAccessible(true);
        update.invoke(canvas.renderer);

        // The centre of the view falls on the page, yet with no regions built colorAt must report
        // -1.
        assertEquals(-1, canvas.renderer.colorAt(50, 50));
    }

    /**
     * Sets a private ColoringRenderer field by name on this test's renderer; a misspelt name
     * throws NoSuchFieldException.
     */
    private void set(String name, Object value) throws Exception {
        Field field = ColoringRenderer.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(canvas.renderer, value);
    }
}
