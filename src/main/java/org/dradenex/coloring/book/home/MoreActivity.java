/*
 * Lists other apps to recommend, opening each one if it is installed or showing it in the store
 * otherwise. onCreate builds the list views, shows the progress bar and calls loadRecommendations.
 * That method reads a JSON list from the online config parameter "recommend_app", or a built-in
 * list when the parameter is empty, and parses it with Gson into ItemInfo entries for MoreAdapter.
 * All of this runs synchronously on the UI thread, so the progress bar is hidden again within the
 * same call. Each row shows whether its app is installed, and a tap checks again before choosing
 * what to launch.
 */
package org.dradenex.coloring.book.home;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;
import com.umeng.onlineconfig.OnlineConfigAgent;

import java.util.ArrayList;
import java.util.List;

import org.dradenex.coloring.book.ColoringApplication;
import org.dradenex.coloring.book.R;
import org.dradenex.coloring.book.util.DisplayUtils;
import org.dradenex.coloring.book.util.ItemInfo;
import org.dradenex.coloring.book.util.TopSpacingItemDecoration;
import me.bestapp.opt.BaseActivity;

public class MoreActivity extends BaseActivity {

    private Toolbar toolbar;

    private RecyclerView recyclerView;

    private ProgressBar progressBar;

    private MoreAdapter adapter;

    private LinearLayout emptyView;

    private void initViews() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.title_more);

        progressBar = findViewById(R.id.progress_bar);
        emptyView = findViewById(R.id.empty_view);

        recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setHasFixedSize(true);
        // Each row gets the activity vertical margin as top spacing.
        int spacingInPixels = getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);
        recyclerView.addItemDecoration(new TopSpacingItemDecoration(spacingInPixels));
        adapter = new MoreAdapter();
        recyclerView.setAdapter(adapter);
    }

    public void setEmptyVisible(boolean visible) {
        if (emptyView != null) {
            emptyView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setLoading(boolean loading) {
        if (progressBar != null) {
            progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    public void loadRecommendations() {
        String jsonText = OnlineConfigAgent.getInstance().getConfigParams(this, "recommend_app");
        // TextUtils.isEmpty covers both null and "", so a missing config value falls back to the
        // three built-in entries.
        if (TextUtils.isEmpty(jsonText)) {
            jsonText =
                    "[{\"name\":\"Coloring Games\",\"imageUrl\":\"file:///android_asset/icon/icon_cfp.png\",\"packageName\":\"com.mygoodpp.coloring\",\"descript\":\"Including garden, seaworld and other 12 albums.\"}," +
                    "\n{\"name\":\"Mandala Coloring\",\"imageUrl\":\"file:///android_asset/icon/mandala.png\",\"packageName\":\"com.dradenex.mandalas.coloring\",\"descript\":\"The best app for coloring book therapy!\"}," +
                    "\n{\"name\":\"Coloring Book\",\"imageUrl\":\"file:///android_asset/icon/icon_cf2.png\",\"packageName\":\"com.dradenex.coloring\",\"descript\":\"100+ beautiful illustrations and it is ALL FREE!\"}\n]";
        }
        Gson gson = new Gson();
        // Each JSON object becomes one ItemInfo in array order, so rows appear in the order the
        // list gives.
        final List<ItemInfo> apps = gson.fromJson(jsonText, new TypeToken<List<ItemInfo>>() {
        }.getType());
        adapter.setItems(apps);
        // Loading is already finished here, so the progress bar is hidden and the list is shown.
        setLoading(false);
        setEmptyVisible(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more);
        initViews();
        setLoading(true);
        loadRecommendations();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true shows the inflated menu in the toolbar.
        getMenuInflater().inflate(R.menu.gift_menu, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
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
    }

    class MoreAdapter extends RecyclerView.Adapter<MoreViewHolder> {
        List<ItemInfo> items = new ArrayList<>();

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public MoreViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(MoreViewHolder holder, int position) {
            bindItem(holder, position);
        }

        /**
         * Replaces the adapter's entries with a copy of the given list and redraws all rows.
         */
        public void setItems(List<ItemInfo> items) {
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        public void bindItem(MoreViewHolder holder, int position) {
            final ItemInfo item = items.get(position);

            // Icons are decoded to an 80 dp square, e.g. 160 px at 2 px per dp, and centerInside
            // keeps the whole icon visible.
            int iconSize = DisplayUtils.dpToPx(MoreActivity.this, 80.f);
            ColoringApplication.getInstance().getPicasso()
                    .load(item.url)
                    .resize(iconSize, iconSize)
                    .centerInside()
                    .placeholder(R.drawable.ic_idea_loading)
                    .into(holder.icon);
            holder.nameText.setText(item.title);
            holder.descText.setText(item.description);

            // A row shows the download button when its app is not installed and the open label
            // when it is.
            if (DisplayUtils.isAppInstalled(MoreActivity.this, item.packageName)) {
                holder.downloadButton.setVisibility(View.GONE);
                holder.openText.setVisibility(View.VISIBLE);
            } else {
                holder.downloadButton.setVisibility(View.VISIBLE);
                holder.openText.setVisibility(View.GONE);
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent;
                        // Install state is checked again at tap time, since the app may have been
                        // added or removed after the row was bound.
                        if (DisplayUtils.isAppInstalled(MoreActivity.this, item.packageName)) {
                            intent = getPackageManager().getLaunchIntentForPackage(item.packageName);
                            // An installed app with nothing to launch: the tap does nothing.
                            if (intent == null) return;
                            intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                        } else {
                            intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + item.packageName));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        // If no activity can handle the intent, for example when no store app is
                        // present, the exception is caught and the tap does nothing.
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                    }
                }
            });
        }

        public MoreViewHolder createHolder(ViewGroup parent, int viewType) {
            // Inflated against the parent for layout parameters but not attached, since
            // RecyclerView attaches rows itself.
            View view = LayoutInflater.from(MoreActivity.this).inflate(R.layout.item_more, parent, false);
            return new MoreViewHolder(view);
        }
    }

    class MoreViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;

        public TextView nameText;

        public TextView descText;

        public ImageView downloadButton;

        public TextView openText;

        public MoreViewHolder(View itemView) {
            super(itemView);
            // Each row view is looked up by id once per holder, so binding does no lookups.
            icon = itemView.findViewById(R.id.patchImageView);
            nameText = itemView.findViewById(R.id.patchTextView);
            descText = itemView.findViewById(R.id.patchDescView);
            downloadButton = itemView.findViewById(R.id.patchDownloadBtn);
            openText = itemView.findViewById(R.id.openView);
        }
    }
}
