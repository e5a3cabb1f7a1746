/*
 * Robolectric tests of sharing a saved work and refiltering it: savedWork writes a green work
 * image and a red share PNG for one page. The tests then check that the share chooser streams the
 * share PNG, that saving in FilterActivity rewrites that PNG and ShareActivity reloads it, and
 * that a save made before the preview loads leaves the file unchanged. ShadowGPUImage replaces
 * GPUImage, so a filter render returns a copy of the image it was given. The last test queues a
 * blocking task on SavedWork.executor ahead of the preview's load.
 */
package org.dradenex.coloring.book.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import org.dradenex.coloring.book.R;
import org.dradenex.coloring.book.TestApp;
import org.dradenex.coloring.book.library.LibraryManager;
import org.dradenex.coloring.book.util.TemplateItem;
import org.dradenex.coloring.book.work.FilterPreviewView;
import org.dradenex.coloring.book.work.SavedWork;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShareTest.ShadowGPUImage.class, instrumentedPackages = "jp.co.cyberagent.android.gpuimage")
public class ShareTest {

    /** GL can't run here: the filter chain's render hands back the base image it was given. */
    @Implements(GPUImage.class)
    public static class ShadowGPUImage {
        /**
         * Holds the bitmap last passed to setImage; getBitmapWithFilterApplied reads it, so
         * setImage must be called first.
         */
        private Bitmap image;

        @Implementation
        protected void __constructor__(Context context) {
        }

        @Implementation
        protected void deleteImage() {
        }

        @Implementation
        protected void setFilter(GPUImageFilter filter) {
        }

        @Implementation
        protected void setImage(Bitmap bitmap) {
            image = bitmap;
        }

        @Implementation
        protected Bitmap getBitmapWithFilterApplied() {
            // Returns a mutable ARGB_8888 copy, so callers can draw on the result without touching
            // the bitmap they passed in.
            return image.copy(Bitmap.Config.ARGB_8888, true);
        }
    }

    /**
     * Writes a green work image and a red share image, both 200x200, so each test can tell from a
     * pixel which one is shown or saved.
     */
    private static TemplateItem savedWork() throws Exception {
        TestApp.freshLibrary();
        TemplateItem page = new TemplateItem();
        page.category = "garden";
        page.name = "garden1";
        page.fileName = "garden1.jpg";
        page.workId = "v3100";
        page.workImagePath = SavedWork.baseDir + "/v3100_garden1.jpg";
        write(page.workImagePath, 0xFF00FF00);
        write(SavedWork.sharePathOf(page), 0xFFFF0000);
        return page;
    }

    private static void write(String path, int color) throws Exception {
        // 200x200 keeps every probed pixel in range, such as (100, 20) and (50, 50).
        Bitmap bmp = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        FileOutputStream out = new FileOutputStream(path);
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    private static ShareActivity openShare(TemplateItem page) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class);
        intent.putExtra(LibraryManager.EXTRA_PAGE, page);
        return Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
    }

    private static int shownPixel(ShareActivity share, int x, int y) {
        ImageView view = (ImageView) share.findViewById(R.id.shareImage);
        // Returns 0 while no bitmap is shown yet, so waitFor can poll before the image loads; 0
        // never equals the opaque colours compared against it.
        if (!(view.getDrawable() instanceof BitmapDrawable)) return 0;
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(x, y);
    }

    @Test
    public void shareChooserGetsTheImage() throws Exception {
        TemplateItem page = savedWork();
        ShareActivity share = openShare(page);
        share.findViewById(R.id.shareButton).performClick();

        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        // The stream is read back through the content resolver; red at (50, 50) shows that the
        // share PNG is sent, not the green work image.
        InputStream in = share.getContentResolver().openInputStream((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(0xFFFF0000, BitmapFactory.decodeStream(in).getPixel(50, 50));
    }

    @Test
    public void filterSaveWritesThePngAndTheShareScreenReloads() throws Exception {
        final TemplateItem page = savedWork();
        final ShareActivity share = openShare(page);
        // ShareActivity shows the red share image only once it has loaded, so the test waits for
        // it.
        TestApp.waitFor(new TestApp.Condition() {
            public boolean holds() {
                return shownPixel(share, 20, 20) == 0xFFFF0000;
            }
        });
        share.findViewById(R.id.filterButton).performClick();
        // FilterActivity is started for a result, which is how the share screen learns to reload.
        ShadowActivity.IntentForResult forResult = shadowOf(share).getNextStartedActivityForResult();
        assertEquals(FilterActivity.class.getName(), forResult.intent.getComponent().getClassName());

        FilterActivity filter = Robolectric.buildActivity(FilterActivity.class, forResult.intent).setup().get();
        final FilterPreviewView preview = (FilterPreviewView) filter.findViewById(R.id.preview);
        // The preview bitmap is built later, so it is polled until it is ready.
        TestApp.waitFor(new TestApp.Condition() {
            public boolean holds() {
                return preview.getPreviewBmp() != null;
            }
        });
        // The page's ring at (100, 20) is black until white lines are chosen.
        assertEquals(0xFF000000, preview.getPreviewBmp().getPixel(100, 20));
        filter.findViewById(R.id.whiteLineRadioButton).performClick();
        assertEquals(0xFFFFFFFF, preview.getPreviewBmp().getPixel(100, 20));

        shadowOf(filter).clickMenuItem(R.id.saveButton);
        // Save sets RESULT_OK and finishes the filter screen.
        assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
        assertTrue(filter.isFinishing());
        TestApp.waitFor(new TestApp.Condition() {
            public boolean holds() {
                return shownPixel(share, 100, 20) == 0xFFFFFFFF;
            }
        });
        // At (20, 20) the rewritten PNG is green, the work image's fill, because the render
        // returns its base image unfiltered; the old red share image is not what gets saved.
        Bitmap saved = BitmapFactory.decodeStream(new FileInputStream(SavedWork.sharePathOf(page)));
        assertEquals(0xFF00FF00, saved.getPixel(20, 20));
        assertEquals(0xFF00FF00, shownPixel(share, 20, 20));
    }

    @Test
    public void filterSaveBeforeThePreviewLoadsLeavesTheShareImage() throws Exception {
        TemplateItem page = savedWork();
        // A snapshot of the share PNG taken before anything runs.
        byte[] before = Files.readAllBytes(Paths.get(SavedWork.sharePathOf(page)));
        // The preview's load waits behind this gate, so Save comes before it.
        final CountDownLatch gate = new CountDownLatch(1);
        SavedWork.executor.execute(new Runnable() {
            public void run() {
                try {
                    gate.await();
                } catch (InterruptedException ignored) {
                }
            }
        });
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FilterActivity.class);
        intent.putExtra(LibraryManager.EXTRA_PAGE, page);
        FilterActivity filter = Robolectric.buildActivity(FilterActivity.class, intent).setup().get();
        // Save is pressed while the preview has not loaded.
        shadowOf(filter).clickMenuItem(R.id.saveButton);
        gate.countDown();
        // Waiting on an empty task queued after the gate and the load gives that load its turn
        // before the file is compared.
        SavedWork.executor.submit(new Runnable() {
            public void run() {
            }
        }).get();
        // The share PNG must be byte for byte what it was.
        assertArrayEquals(before, Files.readAllBytes(Paths.get(SavedWork.sharePathOf(page))));
    }
}
