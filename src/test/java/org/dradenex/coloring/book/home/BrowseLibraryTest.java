/*
 * Drives the home and category screens against a library reset before each test, checking what
 * each list shows and which intent each tap starts. After every click the test pops the next
 * started intent from the activity's shadow, so each assertion reads only the intent its own click
 * produced, in click order.
 */
package org.dradenex.coloring.book.home;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import org.dradenex.coloring.book.R;
import org.dradenex.coloring.book.TestApp;
import org.dradenex.coloring.book.library.LibraryManager;
import org.dradenex.coloring.book.util.TemplateItem;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home shows the categories and leads on; a category shows its pages and starts a work. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowseLibraryTest {

    @Before
    public void setUp() throws Exception {
        // Resets the shared library so that categories and any works saved by earlier tests do not
        // carry over into the lists checked here.
        TestApp.freshLibrary();
    }

    @Test
    public void homeShowsCategoriesWithCoversAndOpensTheTappedOne() throws Exception {
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) home.findViewById(R.id.recyclerView);
        // The adapter is expected to hold one row per entry of the category array, so adding a
        // category changes the expected count without editing the test.
        assertEquals(LibraryManager.CATEGORIES.length, list.getAdapter().getItemCount());
        // Row 1 is the second category; its title must read Fantasy, so reordering the categories
        // breaks this check.
        assertEquals("Fantasy", ((TextView) list.getChildAt(1).findViewById(R.id.titleText)).getText().toString());
        // Covers load after the list is shown, so the test polls until the second row's image
        // holds a drawable instead of asserting at once.
        TestApp.waitFor(new TestApp.Condition() {
            public boolean holds() {
                return ((ImageView) list.getChildAt(1).findViewById(R.id.coverImage)).getDrawable() != null;
            }
        });

        list.getChildAt(1).performClick();
        // getNextStartedActivity removes the intent it returns, so the toolbar clicks below each
        // see only their own launch.
        Intent category = shadowOf(home).getNextStartedActivity();
        assertEquals(DetialActivity.class.getName(), category.getComponent().getClassName());
        // The extra carries the lower-case category id, not the displayed title.
        assertEquals("fantasy", category.getStringExtra(LibraryManager.EXTRA_BOOK_NAME));

        home.findViewById(R.id.myCreationButton).performClick();
        assertEquals(MyCreationActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.inspirationButton).performClick();
        assertEquals(IdeaActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.moreButton).performClick();
        assertEquals(MoreActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void categoryShowsItsPagesAndATapStartsANewWork() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetialActivity.class);
        intent.putExtra(LibraryManager.EXTRA_BOOK_NAME, "birds");
        DetialActivity detail = Robolectric.buildActivity(DetialActivity.class, intent).setup().get();
        RecyclerView list = (RecyclerView) detail.findViewById(R.id.recyclerView);
        // The birds category is expected to have two pages; row 1 is the second, birds2.
        assertEquals(2, list.getAdapter().getItemCount());

        list.getChildAt(1).performClick();
        Intent edit = shadowOf(detail).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
        // The editor receives a whole TemplateItem; only the workId prefix is checked because each
        // tap makes a new id.
        TemplateItem work = (TemplateItem) edit.getSerializableExtra(LibraryManager.EXTRA_PAGE);
        assertEquals("birds2", work.name);
        assertEquals("birds", work.category);
        assertTrue(work.workId.startsWith("v3"));
        // A new work each time, not the page itself.
        list.getChildAt(1).performClick();
        // The second tap's intent is read straight from the shadow, and its workId must differ
        // from the first tap's.
        assertNotEquals(work.workId, ((TemplateItem) shadowOf(detail).getNextStartedActivity().getSerializableExtra(LibraryManager.EXTRA_PAGE)).workId);
    }
}
