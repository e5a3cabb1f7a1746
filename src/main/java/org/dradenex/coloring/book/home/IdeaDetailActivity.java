/*
 * Shows one inspiration picture at full screen width: onCreate reads the image location from the
 * "idea_data" extra, sets up the toolbar with an up arrow, then loadImage has Picasso decode the
 * picture into the image view. An interstitial ad is preloaded and requested when the screen
 * opens, and the activity is unregistered from the ad manager on destroy. Analytics sessions
 * follow onResume and onPause.
 */
package org.dradenex.coloring.book.home;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ImageView;

import com.squareup.picasso.MemoryPolicy;
import com.umeng.analytics.MobclickAgent;

import org.dradenex.coloring.book.ColoringApplication;
import org.dradenex.coloring.book.R;
import org.dradenex.coloring.book.util.DisplayUtils;
import me.bestapp.opt.BaseActivity;
import me.bestapp.opt.api.InterstitialManager;

public class IdeaDetailActivity extends BaseActivity {

    private Toolbar toolbar;

    private ImageView imageView;

    private String ideaData;


    private void refreshView() {
    }

    private void loadImage() {
        // The target is a square as wide as the screen, and with onlyScaleDown a smaller source
        // keeps its size rather than being enlarged.
        int width = DisplayUtils.getScreenWidth(this);
        int height = width;
        // Both memory policies skip reading from and writing to Picasso's memory cache. RGB_565
        // uses 2 bytes a pixel, so on a 1080 px screen the 1080 x 1080 bitmap takes about 2.3 MB
        // instead of 4.7 MB.
        ColoringApplication.getInstance().getPicasso()
                .load(ideaData)
                .resize(width, height)
                .centerCrop()
                .onlyScaleDown()
                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                .config(Bitmap.Config.RGB_565)
                .into(imageView);
    }

    private void initViews() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.title_inspiration);

        imageView = findViewById(R.id.ideaImageView);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_idea_detail);

        // Without an intent or the extra, ideaData stays null.
        if (getIntent() != null) {
            ideaData = getIntent().getStringExtra("idea_data");
        }
        initViews();
        loadImage();
        refreshView();

        InterstitialManager.getInstance().preload(this);
        InterstitialManager.getInstance().showInterstitial(this, null);
    }

    @Override
    public void onDestroy() {
        // Releases this activity from the interstitial manager before the base class tears it
        // down.
        InterstitialManager.getInstance().unregister(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow closes this screen, and the item is still passed on to the base
        // class.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        refreshView();
    }

}
