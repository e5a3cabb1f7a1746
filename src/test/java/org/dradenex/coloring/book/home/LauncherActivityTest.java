/*
 * Checks where the launcher sends the user for each pair of categoryName and subAction extras, and
 * that it finishes after starting the next screen. route waits with peekNextStartedActivity, which
 * leaves the intent in place, then pops it so each call returns only its own launch.
 */
package org.dradenex.coloring.book.home;

import android.content.Intent;
import android.os.Looper;

import org.dradenex.coloring.book.ColoringApplication;
import org.dradenex.coloring.book.TestApp;
import org.dradenex.coloring.book.library.LibraryManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    /** Starts the launcher with the extras and returns the screen it opens. */
    private Intent route(String categoryName, String subAction) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class);
        intent.putExtra("categoryName", categoryName);
        intent.putExtra("subAction", subAction);
        final LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
        TestApp.waitFor(new TestApp.Condition() {
            public boolean holds() {
                return shadowOf(launcher).peekNextStartedActivity() != null;
            }
        });
        // The launcher is expected to finish itself once it has started the next screen.
        assertTrue(launcher.isFinishing());
        return shadowOf(launcher).getNextStartedActivity();
    }

    @Test
    public void startLoadsTheIdeasAndOpensHome() throws Exception {
        // A fresh library makes the idea list load from idealist.json here.
        TestApp.freshLibrary();
        assertEquals(HomeActivity.class.getName(), route(null, null).getComponent().getClassName());
        // Three ideas are expected, mandalas1 first, in the order IdeaTest also relies on.
        assertEquals(3, ColoringApplication.getInstance().getPageList().size());
        assertEquals("mandalas1", ColoringApplication.getInstance().getPageList().get(0).first);
    }

    @Test
    public void extrasRouteToCategoryMyWorksOrIdeas() throws Exception {
        // A category with no subAction routes to the category screen and forwards the name as the
        // book extra.
        Intent category = route("garden", null);
        assertEquals(DetialActivity.class.getName(), category.getComponent().getClassName());
        assertEquals("garden", category.getStringExtra(LibraryManager.EXTRA_BOOK_NAME));
        assertEquals(MyCreationActivity.class.getName(), route("garden", "myWork").getComponent().getClassName());
        assertEquals(IdeaActivity.class.getName(), route("garden", "idea").getComponent().getClassName());
    }
}
