/*
 * Tests the inspiration flow: the launcher routes to the idea list, the idea list passes a page's
 * JSON URL on, and the picture screen fetches that list from a MockWebServer on loopback and shows
 * either the pictures or an empty tip. Each test gets a fresh library and a new server, which
 * tearDown shuts down. One dispatcher holds the list response on a latch so the test can see the
 * loading state before the body arrives.
 */
package org.dradenex.coloring.book.home;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.okhttp.mockwebserver.Dispatcher;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import org.dradenex.coloring.book.R;
import org.dradenex.coloring.book.TestApp;
import org.dradenex.coloring.book.library.LibraryManager;
import org.dradenex.coloring.book.util.TemplateItem;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.InputStream;
import java.util.concurrent.CountDownLatch;

import okio.Buffer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Inspiration: the idea pages from idealist.json, their picture lists served from loopback, and a
 * picture full width.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IdeaTest {
    /**
     * Created for each test; only the tests that serve responses start it.
     */
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        TestApp.freshLibrary();
        server = new MockWebServer();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void launcherOpensIdeaPagesAndTapSendsThePageJsonUrl() throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class);
        // A category with subAction idea asks the launcher for the idea screen.
        start.putExtra("categoryName", "garden");
        start.putExtra("subAction", "idea");
        final LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, start).setup().get();
        final Intent[] next = new Intent[1];
        // The launcher starts its next screen later, and getNextStartedActivity removes what it
        // returns, so the condition keeps the intent in next[0] instead of losing it.
        TestApp.waitFor(new TestApp.Condition() {
            public boolean holds() {
                next[0] = shadowOf(launcher).getNextStartedActivity();
                return next[0] != null;
            }
        });
        assertEquals(IdeaActivity.class.getName(), next[0].getComponent().getClassName());

        IdeaActivity ideas = Robolectric.buildActivity(IdeaActivity.class, next[0]).setup().get();
        // Running the main looper's queued work fills the list before the rows are counted.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) ideas.findViewById(R.id.recyclerView);
        // idealist.json: mandalas1, garden2, birds1.
        assertEquals(3, list.getAdapter().getItemCount());

        // Row 1 is garden2, the second entry of idealist.json.
        list.getChildAt(1).performClick();
        Intent picture = shadowOf(ideas).getNextStartedActivity();
        assertEquals(IdeaPictureActivity.class.getName(), picture.getComponent().getClassName());
        TemplateItem page = (TemplateItem) picture.getSerializableExtra(LibraryManager.EXTRA_PAGE);
        assertEquals("garden2", page.name);
        // The expected URL joins the category and page name under a fixed base, ending in .json.
        assertEquals("http://content.example/wp/coloring/garden/garden2.json",
                picture.getStringExtra(IdeaPictureActivity.ideaUriKey));
    }

    @Test
    public void picturesShowTheServedListAndOpenOneFullWidth() throws Exception {
        // A library page (PNG data) stands for the idea pictures.
        InputStream in = RuntimeEnvironment.getApplication().getAssets().open("library/garden/garden1.jpg");
        // The asset is read once into bytes; every request other than the list gets this same
        // body.
        final byte[] image = new Buffer().readFrom(in).readByteArray();
        final CountDownLatch answer = new CountDownLatch(1);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                // Only the list path is held on the latch; picture paths are answered at once with
                // the image.
                if (request.getPath().equals("/garden/garden2.json")) {
                    // The list is held back until the test has seen the progress.
                    answer.await();
                    // The list has two entries, with first set to a.png and b.png.
                    return new MockResponse().setBody("[{\"first\":\"a.png\"},{\"first\":\"b.png\"}]");
                }
                return new MockResponse().setBody(new Buffer().write(image));
            }
        });
        server.start();

        final IdeaPictureActivity activity = startPictures(server.url("/garden/garden2.json").toString());
        // The progress bar is still visible because the dispatcher is waiting on the latch.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_bar).getVisibility());
        answer.countDown();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);
        TestApp.waitFor(new TestApp.Condition() {
            public boolean holds() {
                // Both counts are awaited: the adapter holding two items and both rows laid out,
                // so getChildAt(1) finds a view.
                return list.getAdapter().getItemCount() == 2 && list.getChildCount() == 2;
            }
        });
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.empty_view).getVisibility());

        list.getChildAt(1).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(IdeaDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(server.url("/garden/garden2/b.png").toString(), detail.getStringExtra("idea_data"));

        IdeaDetailActivity detailActivity = Robolectric.buildActivity(IdeaDetailActivity.class, detail).setup().get();
        final ImageView imageView = (ImageView) detailActivity.findViewById(R.id.ideaImageView);
        TestApp.waitFor(new TestApp.Condition() {
            public boolean holds() {
                return imageView.getDrawable() != null;
            }
        });
        // The decoded image is expected to be 200 pixels wide.
        assertEquals(200, ((BitmapDrawable) imageView.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void picturesShowTheEmptyTipOnFailureNon200OrEmptyList() throws Exception {
        // Queued responses are used in order: a 404 for the first start, an empty array for the
        // second.
        server.enqueue(new MockResponse().setResponseCode(404));
        server.enqueue(new MockResponse().setBody("[]"));
        server.start();
        String url = server.url("/garden/garden2.json").toString();
        assertEmptyTip(startPictures(url));
        assertEmptyTip(startPictures(url));
        // With the server stopped, the third start's request cannot connect, which covers the
        // failure case.
        server.shutdown();
        assertEmptyTip(startPictures(url));
    }

    private IdeaPictureActivity startPictures(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IdeaPictureActivity.class);
        intent.putExtra(IdeaPictureActivity.ideaUriKey, url);
        return Robolectric.buildActivity(IdeaPictureActivity.class, intent).setup().get();
    }

    private void assertEmptyTip(final IdeaPictureActivity activity) throws Exception {
        // The progress bar going GONE marks that loading ended, by success or failure.
        TestApp.waitFor(new TestApp.Condition() {
            public boolean holds() {
                return activity.findViewById(R.id.progress_bar).getVisibility() == View.GONE;
            }
        });
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());
        TextView tip = (TextView) activity.findViewById(R.id.emptyTextView);
        assertEquals(activity.getString(R.string.empty_idea_title), tip.getText().toString());
        // In every failure or empty case the adapter stays empty.
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }
}
