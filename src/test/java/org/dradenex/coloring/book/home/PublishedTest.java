/*
 * Robolectric tests of the Published flow: publishing from ShareActivity stores post ids under the
 * KEY string-list preference in ColoringApplication. MyCreationActivity, opened on its Published
 * tab, lists those posts in a RecyclerView inside PublishedArtFragment. Clicking a post opens
 * BrowseFeedActivity, where removing it clears the preference and deletes its file. Helpers seed
 * the preference through publish(), open the tab through openPublishedTab() and drive the list by
 * touch, with TestApp.waitFor polling whatever finishes later. The current AccessToken and the
 * preference persist across steps within a test, so signedOut resets the token before each test.
 */
package org.dradenex.coloring.book.home;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.cundong.recyclerview.HeaderAndFooterRecyclerViewAdapter;
import com.cundong.recyclerview.LoadingFooter;
import com.cundong.recyclerview.RecyclerViewStateUtils;
import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import org.dradenex.coloring.book.ColoringApplication;
import org.dradenex.coloring.book.R;
import org.dradenex.coloring.book.TestApp;
import org.dradenex.coloring.book.fragments.PublishedArtFragment;
import org.dradenex.coloring.book.library.LibraryManager;
import org.dradenex.coloring.book.util.TemplateItem;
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
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PublishedTest {

    /**
     * Preference key holding the list of published post ids; tests read it to see what publishing
     * stored and write it to seed or empty the Published tab.
     */
    private static final String KEY = "PUBLISHED_ART_WORK_KEY";

    /**
     * Runs before every test, so each one starts with no current token; publish() sets a token
     * where a test needs a session.
     */
    @Before
    public void signedOut() {
        // The stand-in keeps its context and token in statics, which outlive each test's application.
        FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication());
        AccessToken.setCurrentAccessToken(null);
    }

    @Test
    public void publishThenListBrowseAndRemove() throws Exception {
        TestApp.freshLibrary();
        TemplateItem page = new TemplateItem();
        page.name = "garden1";
        page.category = "garden";
        page.workId = "1";
        // A 60x60 red PNG is written at the page's share path, with its parent folders made first,
        // because FileOutputStream cannot create missing folders.
        Bitmap share = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        share.eraseColor(Color.RED);
        new File(SavedWork.sharePathOf(page)).getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(SavedWork.sharePathOf(page));
        share.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // The page travels as the LibraryManager.EXTRA_PAGE extra, and setup() takes the activity
        // through create, start and resume.
        ShareActivity shareActivity = Robolectric.buildActivity(ShareActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class).putExtra(LibraryManager.EXTRA_PAGE, page))
                .setup().get();

        // Not logged in: publishing opens the Published tab, whose login view logs in.
        shadowOf(shareActivity).clickMenuItem(R.id.publishButton);
        Intent toLogin = shadowOf(shareActivity).getNextStartedActivity();
        assertEquals(MyCreationActivity.class.getName(), toLogin.getComponent().getClassName());
        MyCreationActivity loginScreen = Robolectric.buildActivity(MyCreationActivity.class, toLogin).setup().get();
        View loginView = publishedTab(loginScreen).getView().findViewById(R.id.login_view);
        assertEquals(View.VISIBLE, loginView.getVisibility());
        // The click logs in at once: right after it the login view is gone and a current token
        // exists.
        loginView.findViewById(R.id.login_button).performClick();
        assertEquals(View.GONE, loginView.getVisibility());
        assertNotNull(AccessToken.getCurrentAccessToken());
        loginScreen.finish();

        // With a token set, the second publish stores exactly one post id, which waitFor polls for
        // because it arrives later.
        shadowOf(shareActivity).clickMenuItem(R.id.publishButton);
        TestApp.waitFor(new TestApp.Condition() {
            public boolean holds() {
                return ColoringApplication.getInstance().getStringListPref(KEY).size() == 1;
            }
        });
        String postId = ColoringApplication.getInstance().getStringListPref(KEY).get(0);

        ActivityController<MyCreationActivity> tab = openPublishedTab();
        final RecyclerView list = listOf(tab.get());
        // Both conditions are needed: the adapter must hold the post and the list must have laid
        // out a child view before it can be clicked.
        TestApp.waitFor(new TestApp.Condition() {
            public boolean holds() {
                return itemCount(list) == 1 && list.getChildCount() > 0;
            }
        });
        list.getChildAt(0).performClick();
        Intent toBrowse = shadowOf(tab.get()).getNextStartedActivity();
        assertEquals(BrowseFeedActivity.class.getName(), toBrowse.getComponent().getClassName());
        assertEquals(postId, toBrowse.getStringExtra("post_id"));
        String link = toBrowse.getStringExtra("url");
        assertTrue(link, new File(link.substring("file://".length())).exists());

        BrowseFeedActivity browse = Robolectric.buildActivity(BrowseFeedActivity.class, toBrowse).setup().get();
        assertEquals(link, shadowOf((WebView) browse.findViewById(R.id.webview)).getLastLoadedUrl());
        // Remove is offered here because the intent has a post_id;
        // browsingWithoutPostIdOffersNoRemove checks the opposite case.
        assertTrue(menuItem(browse, R.id.removeButton).isVisible());
        shadowOf(browse).clickMenuItem(R.id.removeButton);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Finishing and emptying the preference happen synchronously on confirm, but the file is
        // only deleted later, so its absence is polled.
        assertTrue(browse.isFinishing());
        assertTrue(ColoringApplication.getInstance().getStringListPref(KEY).isEmpty());
        TestApp.waitFor(new TestApp.Condition() {
            public boolean holds() {
                return !new File(link.substring("file://".length())).exists();
            }
        });

        // Back on the tab, the post is gone.
        tab.pause().resume();
        assertFalse(list.isShown());
        TextView tip = (TextView) publishedTab(tab.get()).getView().findViewById(R.id.tipTextView);
        assertTrue(tip.isShown());
        assertEquals(tab.get().getString(R.string.not_publish_art_tip), tip.getText().toString());
    }

    @Test
    public void browsingWithoutPostIdOffersNoRemove() {
        // The intent has a url but no post_id extra.
        BrowseFeedActivity browse = Robolectric.buildActivity(BrowseFeedActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BrowseFeedActivity.class).putExtra("url", "file:///x.png"))
                .setup().get();
        assertFalse(menuItem(browse, R.id.removeButton).isVisible());
        assertTrue(menuItem(browse, R.id.reloadButton).isVisible());
    }

    @Test
    public void postsLoadPageByPageNewestFirst() throws Exception {
        // Twelve posts are published, while the first page shows only 10 of them.
        List<String> ids = publish(12);
        final RecyclerView list = listOf(openPublishedTab().get());
        waitForItems(list, 10);
        // Newest first.
        list.getChildAt(0).performClick();
        // Robolectric records activities started from any context on the application, so the post
        // opened from the first row is read there; it is the last id published (index 11).
        assertEquals(ids.get(11), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("post_id"));

        // The first drag to the end loads the 2 remaining posts and resets the footer to Normal,
        // and a second drag finds nothing more, so the footer shows TheEnd.
        dragToEnd(list);
        waitForItems(list, 12);
        assertEquals(LoadingFooter.State.Normal, RecyclerViewStateUtils.getFooterViewState(list));
        dragToEnd(list);
        assertEquals(LoadingFooter.State.TheEnd, RecyclerViewStateUtils.getFooterViewState(list));
    }

    @Test
    public void failedPageShowsRetryFooterAndRetryLoadsIt() throws Exception {
        publish(12);
        final RecyclerView list = listOf(openPublishedTab().get());
        waitForItems(list, 10);

        // The second page is requested, and the user logs in again before it is answered: the
        // request's token is no longer the current one.
        dragToEnd(list);
        assertEquals(LoadingFooter.State.Loading, RecyclerViewStateUtils.getFooterViewState(list));
        // Replacing the token while the second page is loading makes that page fail, so the footer
        // turns to NetWorkError and the list keeps its 10 items.
        AccessToken.setCurrentAccessToken(new AccessToken("another-session", "1"));
        TestApp.waitFor(new TestApp.Condition() {
            public boolean holds() {
                return RecyclerViewStateUtils.getFooterViewState(list) == LoadingFooter.State.NetWorkError;
            }
        });
        assertEquals(10, itemCount(list));

        ((HeaderAndFooterRecyclerViewAdapter) list.getAdapter()).getFooterView().performClick();
        waitForItems(list, 12);
        assertEquals(LoadingFooter.State.Normal, RecyclerViewStateUtils.getFooterViewState(list));
    }

    @Test
    public void theGridComesBackWhenPostsAreStoredAgain() throws Exception {
        publish(1);
        ActivityController<MyCreationActivity> tab = openPublishedTab();
        final RecyclerView list = listOf(tab.get());
        waitForItems(list, 1);
        // Emptying the preference while the tab is open and then resuming hides the grid.
        ColoringApplication.getInstance().putStringListPref(KEY, new ArrayList<String>());
        tab.pause().resume();
        assertFalse(list.isShown());

        // Publishing again restores a stored id, and reloadIds must bring the grid back with the
        // one post.
        publish(1);
        tab.pause().resume();
        // What pulling the list down does.
        publishedTab(tab.get()).reloadIds();
        TestApp.waitFor(new TestApp.Condition() {
            public boolean holds() {
                return itemCount(list) == 1;
            }
        });
        assertTrue(list.isShown());
    }

    private static MenuItem menuItem(BrowseFeedActivity activity, int id) {
        // Runs the main looper's queued tasks first, so work posted during setup has finished
        // before the toolbar's menu is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** Logs in and publishes count posts as ShareActivity does; returns their ids, oldest first. */
    private List<String> publish(int count) throws Exception {
        // Sets a fresh token each call, so uploads have a session even after signedOut cleared it.
        AccessToken.setCurrentAccessToken(new AccessToken("session", "1"));
        final List<String> ids = new ArrayList<>();
        Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < count; i++) {
            // Each upload completes asynchronously, and its callback appends the response's
            // post_id; optString yields an empty string if the field is absent.
            GraphRequest.newUploadPhotoRequest(AccessToken.getCurrentAccessToken(), "me/photos", picture, null, null,
                    new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {
                            ids.add(response.getJSONObject().optString("post_id"));
                        }
                    }).executeAsync();
        }
        // Once all count ids have arrived they are stored under KEY, which is what the Published
        // tab lists.
        TestApp.waitFor(new TestApp.Condition() {
            public boolean holds() {
                return ids.size() == count;
            }
        });
        ColoringApplication.getInstance().putStringListPref(KEY, ids);
        return ids;
    }

    /**
     * The TO_PUBLISHED_KEY extra opens MyCreationActivity on its Published tab; the controller is
     * returned so tests can pause and resume it.
     */
    private ActivityController<MyCreationActivity> openPublishedTab() throws Exception {
        TestApp.freshLibrary();
        return Robolectric.buildActivity(MyCreationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MyCreationActivity.class).putExtra("TO_PUBLISHED_KEY", true))
                .setup();
    }

    /**
     * Searches the activity's fragments for the Published tab, and throws an AssertionError if it
     * is absent so the test fails with a clear message.
     */
    private static PublishedArtFragment publishedTab(MyCreationActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PublishedArtFragment) {
                return (PublishedArtFragment) fragment;
            }
        }
        throw new AssertionError("no Published tab");
    }

    private static RecyclerView listOf(MyCreationActivity activity) {
        return (RecyclerView) publishedTab(activity).getView().findViewById(R.id.recyclerView);
    }

    /**
     * Counts only the posts of the inner adapter, leaving out any header and footer rows the
     * wrapper adds.
     */
    private static int itemCount(RecyclerView list) {
        return ((HeaderAndFooterRecyclerViewAdapter) list.getAdapter()).getInnerAdapter().getItemCount();
    }

    private static void waitForItems(final RecyclerView list, final int count) throws Exception {
        TestApp.waitFor(new TestApp.Condition() {
            public boolean holds() {
                return itemCount(list) == count && list.getChildCount() > 0;
            }
        });
    }

    /** Shows the last item, then drags the list up slowly and lets go, as a user reaching the end. */
    private static void dragToEnd(RecyclerView list) throws Exception {
        // The wrapping adapter's count can include footer rows, so the last position may be the
        // footer's rather than the last post's.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        // Lets the layout requested by the scroll run before the list's size is read and the drag
        // begins.
        shadowOf(Looper.getMainLooper()).idle();
        float x = list.getWidth() / 2f;
        float y = list.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        touch(list, t, MotionEvent.ACTION_DOWN, x, y);
        // Five moves 100 ms apart, each 20 px higher, carry the finger from y to y - 100 within
        // 500 ms.
        for (int i = 1; i <= 5; i++) {
            touch(list, t + i * 100, MotionEvent.ACTION_MOVE, x, y - i * 20);
        }
        // Held still before letting go, so there is no fling.
        touch(list, t + 2000, MotionEvent.ACTION_MOVE, x, y - 100);
        // UP comes at the same time and place as the last MOVE, giving zero velocity, so the list
        // stops dragging without scrolling on.
        touch(list, t + 2000, MotionEvent.ACTION_UP, x, y - 100);
    }

    private static void touch(View view, long time, int action, float x, float y) {
        // The event is built with a downTime one second earlier and no meta state, and it is
        // recycled after dispatch because obtain takes it from a shared pool.
        MotionEvent event = MotionEvent.obtain(time - 1000, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
