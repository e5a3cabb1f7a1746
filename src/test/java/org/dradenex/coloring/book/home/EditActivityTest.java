/*
 * Exercises the coloring editor: setUp opens a copy of the first garden page as a new work with
 * workId v3test and waits until both the work and template bitmaps are loaded. Tests then tap page
 * pixels, drive the bottom toolbar fragments and check pixels, dialogs, popups, saved files and
 * started intents. tapPagePixel maps page coordinates through the view's display matrix before
 * dispatching touches, then advances the main looper so the fill is visible to pixel(). Saving
 * runs on SavedWork.executor, so tests that leave or share poll with TestApp.waitFor until the
 * activity finishes or an intent appears.
 */
package org.dradenex.coloring.book.home;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.MaterialDialog;

import org.dradenex.coloring.book.ColoringApplication;
import org.dradenex.coloring.book.R;
import org.dradenex.coloring.book.TestApp;
import org.dradenex.coloring.book.fragments.ColorGroupFragment;
import org.dradenex.coloring.book.fragments.ColorListFragment;
import org.dradenex.coloring.book.fragments.PaintColorFragment;
import org.dradenex.coloring.book.fragments.PaletteFragment;
import org.dradenex.coloring.book.library.LibraryManager;
import org.dradenex.coloring.book.util.TemplateItem;
import org.dradenex.coloring.book.work.ColoringImageView;
import org.dradenex.coloring.book.work.SavedWork;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditActivityTest {
    private EditActivity activity;
    private ColoringImageView coloringView;
    /**
     * The work handed to the editor; later tests compare saved files and the my-works list against
     * it.
     */
    private TemplateItem page;

    @Before
    public void setUp() throws Exception {
        LibraryManager library = TestApp.freshLibrary();
        TemplateItem template = library.findCategoryById("garden").get(0);
        // Only name, file name and category are copied from the template, so the editor gets a
        // separate work with its own workId rather than the library page itself.
        page = new TemplateItem();
        page.name = template.name;
        page.fileName = template.fileName;
        page.category = template.category;
        page.workId = "v3test";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditActivity.class);
        intent.putExtra(LibraryManager.EXTRA_PAGE, page);
        ActivityController<EditActivity> controller = Robolectric.buildActivity(EditActivity.class, intent).setup();
        activity = controller.get();
        coloringView = (ColoringImageView) activity.findViewById(R.id.coloringView);
        // Both bitmaps arrive asynchronously; reading pixels before they are set would meet a null
        // bitmap.
        TestApp.waitFor(new TestApp.Condition() {
            public boolean holds() {
                return coloringView.getImageBitmap() != null && coloringView.getTplBitmap() != null;
            }
        });
    }

    /** Taps the view where the page's pixel (x, y) is shown. */
    private void tapPagePixel(int x, int y) {
        float[] point = new float[]{x, y};
        // mapPoints rewrites the array in place from page to view coordinates, so zoom or offset
        // still hits the intended pixel; with scale 2 and no offset, page (60, 100) becomes view
        // (120, 200).
        coloringView.getDisplayMatrix().mapPoints(point);
        long now = SystemClock.uptimeMillis();
        // A DOWN and an UP at the same point, 50 ms apart, make a tap rather than a drag.
        coloringView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point[0], point[1], 0));
        coloringView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, point[0], point[1], 0));
        // Idling the main looper for 500 ms lets posted and delayed callbacks run before the
        // caller reads pixels.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private int pixel(int x, int y) {
        // Reads the work bitmap, not the template, so painted colours show.
        return coloringView.getImageBitmap().getPixel(x, y);
    }

    @Test
    public void tapFillsTheRegionAndUndoStepsBack() {
        PaletteFragment palette = (PaletteFragment) activity.getSupportFragmentManager().findFragmentById(R.id.bottomToolbar);
        // The selected ball's colour at start is what a plain tap is expected to paint.
        int color = palette.getSelectedBall().getMainColor();
        // Page pixel (60, 100) lies in the left half of the ring and starts white.
        assertEquals(Color.WHITE, pixel(60, 100));

        tapPagePixel(60, 100);
        // The left half of the ring is filled, the right half and the outside are not.
        assertEquals(color, pixel(60, 100));
        assertEquals(color, pixel(80, 60));
        assertEquals(Color.WHITE, pixel(140, 100));
        assertEquals(Color.WHITE, pixel(5, 5));
        // The fill marks the view as holding unsaved changes.
        assertTrue(coloringView.isDirty());

        // One undo returns the filled region to white.
        activity.findViewById(R.id.undoBtn).performClick();
        assertEquals(Color.WHITE, pixel(60, 100));
    }

    @Test
    public void aNewWorkLoadedApartFromItsTemplateStartsWhiteAndUndoGivesWhiteBack() {
        // Picasso may hand the template and the (same) work image over as two bitmaps.
        Bitmap template = coloringView.getTplBitmap().copy(Bitmap.Config.ARGB_8888, false);
        // The work and template are separate bitmap objects with equal pixels, so undo cannot rely
        // on them being one bitmap; it must still give white back.
        Bitmap work = template.copy(Bitmap.Config.ARGB_8888, false);
        coloringView.setTplBmp(template);
        coloringView.setWorkBmp(work);
        assertEquals(Color.WHITE, pixel(60, 100));
        tapPagePixel(60, 100);
        activity.findViewById(R.id.undoBtn).performClick();
        assertEquals(Color.WHITE, pixel(60, 100));
    }

    @Test
    public void eyedropperTakesTheColourUnderTheNextTap() {
        PaletteFragment palette = (PaletteFragment) activity.getSupportFragmentManager().findFragmentById(R.id.bottomToolbar);
        int first = palette.getSelectedBall().getMainColor();
        tapPagePixel(60, 100);
        // Selecting the second ball gives a different colour, so the eyedropper's result can be
        // told apart from it.
        palette.getView().findViewById(R.id.radioBtn2).performClick();
        int second = palette.getSelectedBall().getMainColor();
        assertNotEquals(first, second);

        // The eyedropper makes the next tap pick a colour instead of filling.
        palette.getView().findViewById(R.id.eyedropperBtn).performClick();
        tapPagePixel(60, 100);
        // The tap picked, it did not fill: the ball now holds the first colour.
        assertEquals(first, palette.getSelectedBall().getMainColor());
        assertEquals(first, pixel(60, 100));
        // After the pick, a tap fills again, now in the picked colour, on the right half which was
        // still white.
        tapPagePixel(140, 100);
        assertEquals(first, pixel(140, 100));
    }

    @Test
    public void tipShowsOnceAndTheIdeaDialogClosesOnTap() throws Exception {
        // The idea dialog is expected to be showing on entry; a click on its custom view closes
        // it.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getCustomView().performClick();
        assertFalse(dialog.isShowing());

        // The tip flag is still set here, so the next focus gain is expected to show the tip
        // popup.
        assertTrue(ColoringApplication.getInstance().isShowColorTipView());
        activity.onWindowFocusChanged(true);
        ColorTipPopup tip = tipPopup();
        assertTrue(tip.isShowing());
        tip.getContentView().performClick();
        assertFalse(tip.isShowing());
        // A second focus gain leaves the same popup object in the field, which the test takes as
        // no new tip being built.
        activity.onWindowFocusChanged(true);
        assertTrue(tipPopup() == tip);
    }

    private ColorTipPopup tipPopup() throws Exception {
        // Reads the private popupWindow field by reflection; renaming that field breaks this
        // helper.
        Field field = EditActivity.class.getDeclaredField("popupWindow");
        field.setAccessible(true);
        return (ColorTipPopup) field.get(activity);
    }

    @Test
    public void barsOpenAndBackStepsBetweenThem() {
        // Pending fragment transactions are run after each action because findFragmentById sees
        // only committed fragments.
        ShadowDialog.getLatestDialog().dismiss();
        activity.getSupportFragmentManager().executePendingTransactions();
        activity.findViewById(R.id.backBtn).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        PaintColorFragment paint = (PaintColorFragment) activity.getSupportFragmentManager().findFragmentById(R.id.bottomToolbar);
        assertTrue(paint != null);

        // Item 2 is expected to swap the bottom toolbar to the colour group list.
        activity.onItemSelected(2);
        activity.getSupportFragmentManager().executePendingTransactions();
        ColorGroupFragment groups = (ColorGroupFragment) activity.getSupportFragmentManager().findFragmentById(R.id.bottomToolbar);
        android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView) groups.getView().findViewById(R.id.recyclerView);
        // The list is measured and laid out by hand so it creates child views; otherwise
        // getChildAt(2) would find no row.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 200);
        list.getChildAt(2).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        ColorListFragment colors = (ColorListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.bottomToolbar);
        int[] palette = activity.getResources().getIntArray(R.array.gudian_paint_color);
        // colorItem03 is the third colour, so index 2 of the palette array is expected as the
        // selection.
        colors.getView().findViewById(R.id.colorItem03).performClick();
        assertEquals(palette[2], activity.getSelectedColor());

        // Back from a colour list goes to the paint bar.
        activity.onBackPressed();
        // The back press has replaced the colour list with the paint bar once this transaction
        // runs.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.bottomToolbar) instanceof PaintColorFragment);
    }

    @Test
    public void leavingSavesTheWorkAndShareOpensTheShareScreen() throws Exception {
        // One tap makes one stroke, which the saved work is later expected to hold.
        tapPagePixel(60, 100);
        // shareWork saves before starting the share screen, so the test waits with peek, which
        // leaves the intent in place for getNextStartedActivity.
        activity.shareWork();
        TestApp.waitFor(new TestApp.Condition() {
            public boolean holds() {
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        TemplateItem shared = (TemplateItem) share.getSerializableExtra(LibraryManager.EXTRA_PAGE);
        // Both the share image and the work image must be on disk before the share screen starts.
        assertTrue(new File(SavedWork.sharePathOf(shared)).exists());
        assertTrue(new File(shared.workImagePath).exists());
        // The saved work is expected to head my works and to equal the page passed to the editor.
        assertEquals(page, LibraryManager.getInstance().getMyWorks().get(0));

        // The saved strokes come back with the work.
        SavedWork saved = SavedWork.load(page.category, page.workId, page.name);
        assertEquals(1, saved.strokes.size());
    }

    @Test
    public void backClosesTheIdeaDialogThenSavesAndLeaves() throws Exception {
        tapPagePixel(60, 100);
        // The first back press is expected only to close the idea dialog, so the activity keeps
        // running; the second saves and finishes.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        TestApp.waitFor(new TestApp.Condition() {
            public boolean holds() {
                return activity.isFinishing();
            }
        });
        // Leaving writes the work's JSON file at the path derived from the page.
        assertTrue(new File(SavedWork.jsonPathOf(page)).exists());
    }

    @Test
    public void upSavesAndTheLoadingLayoutGoesOnceSaved() throws Exception {
        tapPagePixel(60, 100);
        // The up button arrives as the android.R.id.home menu item.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        View loading = activity.findViewById(R.id.loadingLayout);
        // The loading layout covers the editor while the save runs.
        assertEquals(View.VISIBLE, loading.getVisibility());
        TestApp.waitFor(new TestApp.Condition() {
            public boolean holds() {
                return activity.isFinishing();
            }
        });
        // Had the ad not closed the editor, it would not be left covered and deaf to back.
        assertEquals(View.GONE, loading.getVisibility());
    }

    @Test
    public void aSaveStillQueuedWhenTheViewGoesIsWrittenWhole() throws Exception {
        tapPagePixel(60, 100);
        // done[0] records that the callback ran and done[1] its result; arrays let the anonymous
        // listener write them.
        final boolean[] done = new boolean[2];
        final CountDownLatch busy = new CountDownLatch(1);
        // Another save ahead in the queue keeps this one waiting.
        SavedWork.executor.execute(new Runnable() {
            public void run() {
                try {
                    // Holds this task until the latch is counted down in the finally block.
                    busy.await();
                } catch (InterruptedException e) {
                }
            }
        });
        try {
            // The save is queued behind the blocked task, and the view is detached from its parent
            // while the save still waits.
            coloringView.save(new SavedWork.SaveListener() {
                public void onSaved(boolean isSuccess) {
                    done[0] = true;
                    done[1] = isSuccess;
                }
            });
            ((ViewGroup) coloringView.getParent()).removeView(coloringView);
        } finally {
            // Counting down in finally releases the blocked task even if save or removal throws,
            // so later tasks on the executor are not left stuck.
            busy.countDown();
        }
        TestApp.waitFor(new TestApp.Condition() {
            public boolean holds() {
                return done[0];
            }
        });
        // The save must report success and write its JSON even though the view was detached before
        // it ran.
        assertTrue(done[1]);
        assertTrue(new File(SavedWork.jsonPathOf(page)).exists());
    }
}
