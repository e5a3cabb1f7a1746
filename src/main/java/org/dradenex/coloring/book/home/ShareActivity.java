/*
 * The share screen chooses its file in onCreate: the path extra when present, otherwise
 * SavedWork.sharePathOf for the EXTRA_PAGE work. It shows that file while bypassing Picasso's
 * memory cache. The file can go out through a FileProvider URI in an ACTION_SEND chooser, go to
 * Frame1Activity together with the drawing extra, or be uploaded as a photo from the publish menu
 * item. Only for a work, setupFilter wires the filter button and registers a receiver keyed on the
 * work id that reloads the image; onDestroy unregisters that receiver.
 */
package org.dradenex.coloring.book.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

import me.bestapp.opt.BaseActivity;

import org.dradenex.coloring.book.ColoringApplication;
import org.dradenex.coloring.book.R;
import org.dradenex.coloring.book.export.Frame1Activity;
import org.dradenex.coloring.book.library.LibraryManager;
import org.dradenex.coloring.book.util.TemplateItem;
import org.dradenex.coloring.book.work.SavedWork;

/**
 * Shows the share image of a work (EXTRA_PAGE), or the file in the "path" extra that
 * Frame1Activity sends, and hands it to the system share chooser or publishes it. Filters (for a
 * work) and frames lead on from here; the image reloads when FilterActivity has saved a new one.
 */
public class ShareActivity extends BaseActivity {
    private static final int REQUEST_FILTER = 1;
    /**
     * Null when the screen was opened with only a path extra. setupFilter and onDestroy branch on
     * this.
     */
    private TemplateItem page;
    private File imageFile;
    private ImageView imageView;
    /**
     * Taken from the intent and passed on unchanged to Frame1Activity.
     */
    private String drawing;
    /**
     * Stays null when there is no page, which is why onDestroy checks it before unregistering.
     */
    private BroadcastReceiver refreshReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.share);

        page = (TemplateItem) getIntent().getSerializableExtra(LibraryManager.EXTRA_PAGE);
        drawing = getIntent().getStringExtra("drawing");
        String path = getIntent().getStringExtra("path");
        // The path extra takes priority over the work's own share path.
        imageFile = path != null ? new File(path) : new File(SavedWork.sharePathOf(page));
        imageView = findViewById(R.id.shareImage);
        // loadImage reads both imageFile and imageView, so it must run after both are set.
        loadImage();

        findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareImage();
            }
        });
        findViewById(R.id.frameButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ShareActivity.this, Frame1Activity.class);
                // Frame1Activity gets the absolute path of the file currently shown, whether that
                // file came from the path extra or from the work.
                intent.putExtra("path", imageFile.getAbsolutePath());
                intent.putExtra("drawing", drawing);
                startActivity(intent);
            }
        });
        setupFilter();
    }

    /**
     * Filters work on a page's work and its template, so an image from the "path" extra has none.
     */
    private void setupFilter() {
        View filterButton = findViewById(R.id.filterButton);
        // Returning here also skips registering the receiver, so refreshReceiver stays null.
        if (page == null) {
            filterButton.setVisibility(View.GONE);
            return;
        }
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ShareActivity.this, FilterActivity.class);
                intent.putExtra(LibraryManager.EXTRA_PAGE, page);
                startActivityForResult(intent, REQUEST_FILTER);
            }
        });
        // Each broadcast reloads the file from disk. The NO_CACHE policy in loadImage is what
        // makes a rewritten file appear instead of a cached bitmap.
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loadImage();
            }
        };
        // The action name ends in the work id, so only broadcasts for this work reach the
        // receiver; workId 42, for example, listens for an action ending in _42.
        IntentFilter filter = new IntentFilter("com.picsmoon.coloring.REFRESH_SHARE_PNG_ACTION_" + page.workId);
        // From Android 14 on, a receiver of the app's own broadcasts must say it is not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(refreshReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(refreshReceiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        // Only a receiver that setupFilter registered is unregistered. Unregistering one that was
        // never registered throws IllegalArgumentException.
        if (refreshReceiver != null) {
            unregisterReceiver(refreshReceiver);
        }
        super.onDestroy();
    }

    private void loadImage() {
        // NO_CACHE skips reading the memory cache and NO_STORE skips writing to it, because the
        // same path can hold a new image after filtering.
        Picasso.with(this).load(imageFile).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).into(imageView);
    }

    private void shareImage() {
        // The authority, the package name plus .fileprovider, must match the app's declared
        // provider. The file must lie under one of that provider's configured paths, or
        // getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", imageFile);
        Intent intent = new Intent(Intent.ACTION_SEND);
        // A work's share image is a PNG; the framed picture from Frame1Activity is a JPEG.
        intent.setType(imageFile.getName().endsWith(".jpg") ? "image/jpeg" : "image/png");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // The read grant lets the receiving app open the content URI without needing storage
        // permission of its own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, getString(R.string.share)));
    }

    /**
     * Posts the share image and adds the new post's id to PUBLISHED_ART_WORK_KEY. Without a login it
     * opens the Published tab of My Creation, which has the login button.
     */
    private void publish() {
        // The SDK is initialised the first time publish runs in the process, if nothing
        // initialised it earlier.
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(getApplicationContext());
        }
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token == null) {
            Toast.makeText(this, R.string.publish_login_first, Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, MyCreationActivity.class).putExtra("TO_PUBLISHED_KEY", true));
            return;
        }
        // The whole file is decoded to a bitmap and uploaded to the user's photos. The callback
        // runs when the asynchronous request completes.
        GraphRequest.newUploadPhotoRequest(token, "me/photos", BitmapFactory.decodeFile(imageFile.getPath()), null, null,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        // On an error, the stored id list is left untouched.
                        if (response.getError() != null) {
                            Toast.makeText(ShareActivity.this, R.string.publish_fail, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        List<String> ids = ColoringApplication.getInstance().getStringListPref("PUBLISHED_ART_WORK_KEY");
                        // The stored list is read, the post_id from the response JSON is appended,
                        // and the whole list is written back under the same key.
                        ids.add(response.getJSONObject().optString("post_id"));
                        ColoringApplication.getInstance().putStringListPref("PUBLISHED_ART_WORK_KEY", ids);
                        Toast.makeText(ShareActivity.this, R.string.publish_done, Toast.LENGTH_SHORT).show();
                    }
                }).executeAsync();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.publish_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.publishButton) {
            publish();
        }
        return super.onOptionsItemSelected(item);
    }
}
