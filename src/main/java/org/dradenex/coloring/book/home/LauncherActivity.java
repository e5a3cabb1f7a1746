/*
 * Splash screen that loads the app's data off the main thread and then opens the screen the
 * launching intent asks for. onCreate initializes mobile ads, reads the optional categoryName and
 * subAction extras, and starts an AsyncTask. The background step loads templates and recent works,
 * builds the page list from the idealist.json asset, and warms the image cache with every category
 * picture. That step is padded so the splash shows for at least 1.5 seconds. The post-execute
 * step, on the UI thread, picks the next activity and finishes this one with a fade.
 */
package org.dradenex.coloring.book.home;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.ads.MobileAds;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.dradenex.coloring.book.ColoringApplication;
import org.dradenex.coloring.book.R;
import org.dradenex.coloring.book.library.LibraryManager;
import org.dradenex.coloring.book.util.AppDataSaver;
import org.dradenex.coloring.book.util.ArtCollection;
import org.dradenex.coloring.book.util.DisplayUtils;
import org.dradenex.coloring.book.util.StringTriple;
import me.bestapp.opt.api.InterstitialManager;
import org.json.JSONArray;
import org.json.JSONObject;

public class LauncherActivity extends Activity {

    private String categoryName;

    private String subAction;

    private void loadAndLaunch() {
        AsyncTask<Object, Void, String> task = new AsyncTask() {

            protected String loadInBackground(Object... params) {
                // Taken before the first 100 ms pause, so that pause counts toward the 1.5 second
                // minimum below.
                final long startTime = System.currentTimeMillis();

                try {
                    InterstitialManager.getInstance().refreshHideTime();
                    Thread.sleep(100);
                } catch (InterruptedException e) {

                }

                // Any exception in this block, such as a missing or malformed asset, skips the
                // rest of the block and is swallowed, so launching still goes ahead.
                try {
                    LibraryManager.getInstance().loadTemplates();
                    LibraryManager.getInstance().restoreRecentWorks();
                    InputStream istr = getAssets().open("idealist.json");
                    String json = DisplayUtils.readString(istr);
                    JSONArray jsonArray = new JSONArray(json);

                    List<StringTriple> items = new ArrayList<>();
                    for(int i = 0; i < jsonArray.length(); i++) {
                        JSONObject item = jsonArray.getJSONObject(i);
                        StringTriple data = new StringTriple();
                        // Only the idea_image field is kept, in first, and optString yields an
                        // empty string when that field is absent.
                        data.first = item.optString("idea_image");
                        items.add(data);
                    }
                    ColoringApplication.getInstance().setPageList(items);
                    AppDataSaver.init();
                } catch (Exception e) {
                }

                // preload categories image
                int screenWidth = DisplayUtils.getScreenWidth(LauncherActivity.this);
                // Category covers are 90% of the screen width in a 946:1150 ratio. A 1080 px
                // screen gives 972 x 1181, since integer division drops the fraction.
                int width = (int)(screenWidth * 0.9);
                int height = width * 1150 / 946;
                for (String category : LibraryManager.CATEGORIES) {
                    String imageUri = ArtCollection.getImageUri(category);
                    // fetch() only fills Picasso's caches; nothing is shown here.
                    Picasso.with(LauncherActivity.this)
                            .load(imageUri)
                            .resize(width, height)
                            .centerCrop()
                            .onlyScaleDown()
                            .config(Bitmap.Config.RGB_565)
                            .fetch();
                }

                long loadingTime = System.currentTimeMillis() - startTime;
                // Pads the task to 1.5 s: a 400 ms load sleeps 1100 ms, and a load over 1500 ms
                // does not sleep at all.
                long sleepTime = 1500 - loadingTime;
                if (sleepTime > 0) {
                    try {
                        Thread.sleep(sleepTime);
                    } catch (InterruptedException e) {
                    }
                }
                return "";
            }

            protected void launchNext(String result) {
                super.onPostExecute(result);
                Intent intent;
                // With no category, the home screen opens even if subAction is set. A category
                // without subAction opens that book. subAction "myWork" opens the user's works,
                // and any other value opens the ideas screen.
                if (categoryName == null) {
                    intent = new Intent(LauncherActivity.this, HomeActivity.class);
                } else if (subAction == null) {
                    intent = new Intent(LauncherActivity.this, DetialActivity.class);
                    intent.putExtra(LibraryManager.EXTRA_BOOK_NAME, categoryName);
                } else {
                    if (subAction.equals("myWork")) {
                        intent = new Intent(LauncherActivity.this, MyCreationActivity.class);
                    } else {
                        intent = new Intent(LauncherActivity.this, IdeaActivity.class);
                    }
                }
                startActivity(intent);
                // Finishing removes the splash from the back stack, so pressing back on the next
                // screen does not return here.
                LauncherActivity.this.finish();
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return loadInBackground(params);
            }

            @Override
            protected void onPostExecute(Object s) {
                launchNext((String)s);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
        };
        // The thread pool keeps this task from waiting behind other AsyncTasks on the serial
        // executor that execute() uses.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Set after super.finish() so the fade replaces the default exit animation.
        overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");

        categoryName = getIntent().getStringExtra("categoryName");
        subAction = getIntent().getStringExtra("subAction");
        loadAndLaunch();
    }

    @Override
    public void onDestroy() {
        overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
}
