/*
 * Shows the picture named by the "path" extra inside a FrameView, above a horizontal list of
 * frames read from a bundled JSON asset. Tapping an unlocked frame hands its url to the view and
 * moves the selection highlight. Tapping a locked one records its position and offers a rewarded
 * video, whose reward adds the frame's id to a static unlock set and rebinds that row. The done
 * button renders the view to a JPEG and opens ShareActivity with it, passing the "drawing" extra
 * along.
 */
package org.dradenex.coloring.book.export;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.bestapp.opt.api.InterstitialManager;
import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;
import org.dradenex.coloring.book.ColoringApplication;
import org.dradenex.coloring.book.R;
import org.dradenex.coloring.book.home.ShareActivity;
import org.dradenex.coloring.book.util.AssetUtils;
import org.dradenex.coloring.book.util.BaseActivity;
import org.dradenex.coloring.book.util.DisplayUtils;

public class Frame1Activity extends BaseActivity {
    FrameView frameView;
    RecyclerView stickerList;
    Typeface typeface;
    private Toolbar toolbar;
    private MaterialDialog unlockDialog;
    protected List<StickerItem> stickers = new ArrayList<StickerItem>();
    /**
     * Position of the locked frame whose unlock is on offer, or -1 when there is none.
     */
    private int pendingStickerIndex = -1;
    /**
     * Static, so unlocks survive activity recreation for the life of the process and are lost when
     * it ends; keyed by frame id, not by position.
     */
    private static Set<Long> unlockedIds = new HashSet<Long>();
    /**
     * Row 0 starts highlighted; its thumbnail is the user's own picture.
     */
    private int selectedStickerIndex = 0;

    /**
     * Builds a new prompt on each call; the positive button, marked with the ad-play icon, goes
     * through watchVideoToUnlock.
     */
    public void showUnlockDialog() {
        unlockDialog = new MaterialDialog.Builder(this)
                .content(R.string.view_ad_video_frame)
                .positiveText(R.string.unlock)
                .cancelable(true)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        watchVideoToUnlock();
                    }
                })
                .negativeText(R.string.no)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .build();
        unlockDialog.getWindow().getAttributes().windowAnimations = R.style.PopupAnimation;
        Drawable drawable = getResources().getDrawable(R.drawable.ic_ad_play);
        unlockDialog.getActionButton(DialogAction.POSITIVE).setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        unlockDialog.show();
    }

    /**
     * The toast is the only feedback when no video can be shown; nothing is unlocked here, only by
     * onVideoRewarded.
     */
    public void watchVideoToUnlock() {
        if (!showVideoAd()) {
            Toast.makeText(this, R.string.video_not_ready, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The video's reward unlocks the frame whose tap offered it.
     */
    @Override
    public void onVideoRewarded() {
        // Rebinding the row hides its lock badge, and resetting to -1 makes a second reward unlock
        // nothing. The frame is not applied here, so the user taps it again.
        if (pendingStickerIndex >= 0) {
            unlockedIds.add(stickers.get(pendingStickerIndex).id);
            stickerList.getAdapter().notifyItemChanged(pendingStickerIndex);
            pendingStickerIndex = -1;
        }
    }

    /**
     * Reads frame_cate4.json from assets, and each entry needs "iconUrl", "url", "id" and "lock". A parse
     * error is logged and ends the loop, so the list keeps only the entries read before it.
     */
    public void loadStickers() {
        try {
            String json = AssetUtils.readAsset(this, Uri.parse("file:///android_asset/frame_cate4.json"));
            JsonArray data = new Gson().fromJson(json, JsonElement.class).getAsJsonArray();
            // Cleared first so a repeated call does not duplicate entries.
            stickers.clear();
            for (int i = 0; i < data.size(); ++i) {
                JsonObject item = data.get(i).getAsJsonObject();
                StickerItem sticker = new StickerItem();
                sticker.iconUrl = item.get("iconUrl").getAsString();
                sticker.url = item.get("url").getAsString();
                sticker.id = item.get("id").getAsInt();
                sticker.locked = item.get("lock").getAsBoolean();
                stickers.add(sticker);
            }
        } catch (Exception e) {
            Log.e("ExportActivity", e.getMessage(), e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frame1);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        typeface = Typeface.createFromAsset(getAssets(), "MuseoSansRounded-300.otf");
        // The extra is a file system path; the file scheme makes it a URI Picasso can load, used
        // both for the view and for the row 0 thumbnail.
        final String srcPath = "file://" + getIntent().getStringExtra("path");
        stickerList = findViewById(R.id.effect_scroll);
        LinearLayoutManager llm = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        stickerList.setLayoutManager(llm);
        // Rows are bound straight from the stickers list, so notifyItemChanged is enough after a
        // lock or selection change.
        stickerList.setAdapter(new RecyclerView.Adapter() {

            @Override
            public int getItemCount() {
                if (stickers == null) {
                    return 0;
                }
                return stickers.size();
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                LayoutInflater li = LayoutInflater.from(Frame1Activity.this);
                View view = li.inflate(R.layout.sitcker_item_view, parent, false);
                return new ThumbnailHolder(view);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
                ThumbnailHolder thumbnailHolder = (ThumbnailHolder) holder;
                final StickerItem item = getSticker(position);
                // Row 0 shows the user's picture as its thumbnail, but tapping it still applies
                // that entry's url as the frame.
                final String path = position == 0 ? srcPath : getSticker(position).iconUrl;
                // Thumbnails are requested as 80dp squares and center-cropped to fill them.
                int wh = DisplayUtils.dpToPx(Frame1Activity.this, 80.0F);
                Picasso.with(Frame1Activity.this).load(path).resize(wh, wh).noFade().centerCrop().into(thumbnailHolder.imageView);
                thumbnailHolder.itemView.setSelected(selectedStickerIndex == position);
                // The badge shows only for a locked frame whose id is not yet in unlockedIds.
                if (item.locked && !unlockedIds.contains(item.id)) {
                    thumbnailHolder.lockView.setVisibility(View.VISIBLE);
                } else {
                    thumbnailHolder.lockView.setVisibility(View.GONE);
                }
                thumbnailHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same test as the badge, so any row without a badge applies its frame.
                        if (!item.locked || unlockedIds.contains(item.id)) {
                            frameView.setFramePath(item.url);
                            final int preSelectedIndex = selectedStickerIndex;
                            selectedStickerIndex = position;
                            // The new and the previous rows are both rebound so only the tapped
                            // one shows as selected; tapping the selected row rebinds it once.
                            notifyItemChanged(selectedStickerIndex);
                            if (preSelectedIndex != selectedStickerIndex) {
                                notifyItemChanged(preSelectedIndex);
                            }
                        } else {
                            pendingStickerIndex = position;
                            showUnlockDialog();
                        }
                    }
                });
            }

            public StickerItem getSticker(int position) {
                return stickers.get(position);
            }
        });
        OverScrollDecoratorHelper.setUpOverScroll(stickerList, 1);
        // Runs synchronously in onCreate, before the first layout pass, so the adapter set above
        // sees the filled list without a change notification.
        loadStickers();

        frameView = findViewById(R.id.frame_view);
        // The view starts with no frame; one is set only when a row is tapped.
        frameView.setSrcPath(srcPath);
        View done = findViewById(R.id.done);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAndShare();
            }
        });
        InterstitialManager.getInstance().preload(this);
        InterstitialManager.getInstance().showInterstitial(this, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        InterstitialManager.getInstance().unregister(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == android.R.id.home) {
            Log.d("ExportActivity", "pressed home");
            super.onOptionsItemSelected(menuItem);
            onBackPressed();
            return true;
        }
        super.onOptionsItemSelected(menuItem);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);

    }

    /**
     * Renders the current preview to dradenex.jpg in the app directory, replacing the previous
     * export, then opens ShareActivity with it. A failed write opens nothing.
     */
    public void saveAndShare() {
            File file = new File(ColoringApplication.getAppDirFile(), "dradenex.jpg");
            file.delete();
            if (frameView != null) {
                String drawingPath = getIntent().getStringExtra("drawing");
                // getDestBmp repaints the view's offscreen buffer and returns it, so the export is
                // that screen-width square whatever the on-screen size, and lacks any image still
                // loading.
                Bitmap bmp = frameView.getDestBmp();
                try {
                    FileOutputStream out = new FileOutputStream(file);
                    // JPEG quality 85 of 100; a false return means the write failed and nothing is
                    // shared.
                    boolean written = bmp.compress(Bitmap.CompressFormat.JPEG, 85, out);
                    out.close();
                    if (!written) {
                        return;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }

                Intent openIntent = new Intent(this, ShareActivity.class);
                openIntent.putExtra("drawing", drawingPath);
                openIntent.putExtra("path", file.getAbsolutePath());
                startActivity(openIntent);
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
            }
    }

    /**
     * Holds the thumbnail and lock badge views so binding does not search the row each time.
     */
    public class ThumbnailHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;
        private ImageView lockView;

        public ThumbnailHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.imageView);
            lockView = itemView.findViewById(R.id.lockView);
        }
    }

}
