/*
 * Covers saved works: saveWork writes a work through SavedWork on its executor, and tests then
 * rebuild the library with TestApp.freshLibrary to check which works come back and in what order,
 * or open the my-creation list and use its popup to colour, share or delete. The popup is read by
 * reflection from a private field of the activity's first fragment.
 */
package org.dradenex.coloring.book.home;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.dradenex.coloring.book.R;
import org.dradenex.coloring.book.TestApp;
import org.dradenex.coloring.book.library.LibraryManager;
import org.dradenex.coloring.book.util.TemplateItem;
import org.dradenex.coloring.book.work.SavedWork;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyCreationTest {
    private LibraryManager library;

    @Before
    public void setUp() throws Exception {
        library = TestApp.freshLibrary();
    }

    /** Saves a work of the page as the editor does. */
    private TemplateItem saveWork(String category, int index, String workId) throws Exception {
        // The page is picked by category and index; the work copies its name, file and category
        // and takes the given workId.
        TemplateItem page = library.findCategoryById(category).get(index);
        TemplateItem work = new TemplateItem();
        work.name = page.name;
        work.fileName = page.fileName;
        work.category = page.category;
        work.workId = workId;
        final SavedWork saved = new SavedWork();
        saved.imagePath = work.getTemplateUrl();
        // One stroke at page pixel (60, 100), red over white.
        saved.addStroke(60, 100, Color.RED, Color.WHITE);
        // A plain white 200x200 bitmap is saved as the work image.
        final Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        final TemplateItem saving = work;
        // Off the main thread, as the editor saves.
        assertTrue(SavedWork.executor.submit(new Callable<Boolean>() {
            public Boolean call() {
                return saved.saveWork(bitmap, saving);
            }
        }).get());
        return work;
    }

    @Test
    public void savedWorksComeBackAfterTheAppStartsAgainNewestFirst() throws Exception {
        saveWork("garden", 0, "v3a");
        // Sleeping over a second and then moving v3b_birds2.jpg's modified time 5 s ahead makes
        // v3b the newest even where file times have one-second resolution.
        Thread.sleep(1100);
        saveWork("birds", 1, "v3b");
        assertTrue(new File(SavedWork.baseDir, "v3b_birds2.jpg").setLastModified(System.currentTimeMillis() + 5000));

        // Rebuilding the library reads the saved works back from disk.
        library = TestApp.freshLibrary();
        assertEquals(2, library.getMyWorks().size());
        assertEquals("v3b", library.getMyWorks().get(0).workId);
        assertEquals("birds2", library.getMyWorks().get(0).name);
        // Newest first: v3b, then v3a; the garden page in its category is also expected to carry
        // workId v3a.
        assertEquals("v3a", library.getMyWorks().get(1).workId);
        // The page in its category knows its work.
        assertEquals("v3a", library.findCategoryById("garden").get(0).workId);
    }

    @Test
    public void aWorkWithoutItsShareImageIsNotRestored() throws Exception {
        TemplateItem work = saveWork("garden", 0, "v3a");
        // With the share image deleted, the work is not restored at all.
        assertTrue(new File(SavedWork.sharePathOf(work)).delete());
        library = TestApp.freshLibrary();
        // When no work is restored, getMyWorks returns null rather than an empty list.
        assertNull(library.getMyWorks());
    }

    @Test
    public void localTabListsWorksAndThePopupColoursSharesOrDeletes() throws Exception {
        final TemplateItem first = saveWork("garden", 0, "v3a");
        saveWork("birds", 1, "v3b");
        MyCreationActivity activity = Robolectric.buildActivity(MyCreationActivity.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);
        assertEquals(2, list.getAdapter().getItemCount());

        // Row 1 is expected to hold the first saved work, garden1 with workId v3a.
        list.getChildAt(1).performClick();
        EditHintPopup popup = popupOf(activity);
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.colorButton).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(first, edit.getSerializableExtra(LibraryManager.EXTRA_PAGE));
        // Choosing colour closes the popup.
        assertFalse(popup.isShowing());

        // The popup field is read again after each click on the row.
        list.getChildAt(1).performClick();
        popupOf(activity).getContentView().findViewById(R.id.shareButton).performClick();
        assertEquals(ShareActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        list.getChildAt(1).performClick();
        View delete = popupOf(activity).getContentView().findViewById(R.id.deleteButton);
        delete.performClick();
        // Deleting removes the row, the work's JSON and image, and clears the workId of the garden
        // page.
        assertEquals(1, list.getAdapter().getItemCount());
        assertFalse(new File(SavedWork.jsonPathOf(first)).exists());
        assertFalse(new File(SavedWork.baseDir, "v3a_garden1.jpg").exists());
        assertNull(library.findCategoryById("garden").get(0).workId);
    }

    private EditHintPopup popupOf(MyCreationActivity activity) throws Exception {
        // Relies on the list living in the first fragment, with its popup in a private field named
        // detailPopup.
        Object fragment = activity.getSupportFragmentManager().getFragments().get(0);
        Field field = fragment.getClass().getDeclaredField("detailPopup");
        field.setAccessible(true);
        return (EditHintPopup) field.get(fragment);
    }
}
