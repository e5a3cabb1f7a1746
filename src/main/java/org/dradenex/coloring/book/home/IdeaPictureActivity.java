/*
 * Lists the inspiration pictures of one collection in a two-column grid and opens a tapped picture
 * full screen. onCreate takes the collection's JSON address from the extra under ideaUriKey,
 * builds the views, shows the progress bar and calls loadIdeas. loadIdeas fetches the list over
 * HTTP and parses it with Gson into StringTriple entries. Results arrive on the HTTP client's
 * thread and are posted to the UI thread, which either fills IdeaPictureAdapter or shows the empty
 * view. Each cell's image address is built from the JSON address, and a tap passes that address to
 * IdeaDetailActivity.
 */
package org.dradenex.coloring.book.home;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.dradenex.coloring.book.ColoringApplication;
import org.dradenex.coloring.book.R;
import org.dradenex.coloring.book.library.LibraryManager;
import org.dradenex.coloring.book.util.DisplayUtils;
import org.dradenex.coloring.book.util.GridSpacingItemDecoration;
import org.dradenex.coloring.book.util.HttpUtil;
import org.dradenex.coloring.book.util.StringTriple;
import org.dradenex.coloring.book.util.TemplateItem;
import me.bestapp.opt.BaseActivity;
import me.bestapp.opt.api.InterstitialManager;

public class IdeaPictureActivity extends BaseActivity {

    /**
     * Intent extra key for the list address. bindImage drops the last five characters of that
     * address, so the address must end in ".json".
     */
    public static String ideaUriKey = "IDEA_URI_KEY";

    private Toolbar toolbar;

    private RecyclerView recyclerView;

    private IdeaPictureAdapter adapter;

    private ProgressBar progressBar;

    private RelativeLayout emptyView;

    private TextView emptyTextView;

    private TemplateItem page;

    private String jsonUrl;

    private void refreshOnResume() {
    }

    private void initViews() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.title_inspiration);

        progressBar = findViewById(R.id.progress_bar);
        emptyView = findViewById(R.id.empty_view);
        emptyTextView = findViewById(R.id.emptyTextView);
        emptyTextView.setText(R.string.empty_idea_title);

        recyclerView = findViewById(R.id.recyclerView);
        // Item changes never alter the RecyclerView's own size, so it can skip a full relayout on
        // updates.
        recyclerView.setHasFixedSize(true);
        int spacingInPixels = DisplayUtils.dpToPx(this, 16.f);
        // The span count of 2 given to the decoration matches the GridLayoutManager's 2 columns
        // below, with 16 dp gaps.
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(2, spacingInPixels, true));

        GridLayoutManager mLayoutManager = new GridLayoutManager(this, 2);
        recyclerView.setLayoutManager(mLayoutManager);
        adapter = new IdeaPictureAdapter();
        recyclerView.setAdapter(adapter);
    }

    public void setLoading(boolean loading) {
        if (progressBar != null) {
            progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    public void setEmptyVisible(boolean visible) {
        if (emptyView != null) {
            emptyView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void loadIdeas() {
        // Both callbacks run on the HTTP client's background thread, so every view change is
        // posted with runOnUiThread.
        HttpUtil.get(jsonUrl.toString(), new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                IdeaPictureActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Any exception thrown while switching these views is ignored.
                        try {
                            setLoading(false);
                            setEmptyVisible(true);
                        } catch (Exception e) {
                        }
                    }
                });
            }

            @Override
            public void onResponse(Response response) {
                try {
                    // string() reads the whole body and closes it. A non-200 reply closes the body
                    // unread and falls through to the empty view.
                    if (response.code() == 200) {
                        final String encodedIdeaData = response.body().string();
                        Gson gson = new Gson();
                        final List<StringTriple> ideas = gson.fromJson(encodedIdeaData, new TypeToken<List<StringTriple>>() {
                        }.getType());
                        // A null or empty list also ends at the empty view below. Only a non-empty
                        // list fills the adapter, and the early return skips the empty view.
                        if (ideas != null && ideas.size() > 0) {
                            IdeaPictureActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.setItems(ideas);
                                    setLoading(false);
                                    setEmptyVisible(false);
                                }
                            });
                            return;
                        }
                    } else {
                        response.body().close();
                    }

                    IdeaPictureActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                setLoading(false);
                                setEmptyVisible(true);
                            } catch (Exception e) {
                            }
                        }
                    });
                } catch (Exception e) {
                    // An unreadable body, or one that is not the expected list, counts as a failure.
                    onFailure(response.request(), new IOException(e));
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detial);

        page = (TemplateItem) getIntent().getSerializableExtra(LibraryManager.EXTRA_PAGE);

        jsonUrl = getIntent().getStringExtra(ideaUriKey);

        initViews();
        // The progress bar stays up until one of the loadIdeas callbacks hides it.
        setLoading(true);
        loadIdeas();

        refreshOnResume();

        InterstitialManager.getInstance().preload(this);
        InterstitialManager.getInstance().showInterstitial(this, null);
    }

    @Override
    public void onDestroy() {
        InterstitialManager.getInstance().unregister(this);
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
        refreshOnResume();
    }

    class IdeaPictureAdapter extends RecyclerView.Adapter<IdeaImageHolder> {
        /**
         * Written only from setItems, which runs on the UI thread from the response callback.
         */
        List<StringTriple> items = new ArrayList<>();

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public IdeaImageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(IdeaImageHolder holder, int position) {
            bindImage(holder, position);
        }

        /**
         * Copies the given entries into the adapter's own list, replacing what it held, then
         * redraws every cell.
         */
        public void setItems(List<StringTriple> items) {
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }


        public void bindImage(IdeaImageHolder holder, int position) {
            // Decodes at half the screen width, e.g. 540 px on a 1080 px screen, and centerInside
            // keeps the whole picture inside that square.
            int imageSize = DisplayUtils.getScreenWidth(IdeaPictureActivity.this) / 2;
            StringTriple data = items.get(position);
            // With jsonUrl ".../ideas.json" and first "a.png", the image address is
            // ".../ideas/a.png".
            final String url = jsonUrl.substring(0, jsonUrl.length() - ".json".length()) + "/" + data.first;
            ColoringApplication.getInstance().getPicasso()
                    .load(url)
                    .placeholder(R.drawable.ic_idea_loading)
                    .config(Bitmap.Config.RGB_565)
                    .resize(imageSize, imageSize)
                    .centerInside()
                    .into(holder.imageView);
            // A listener is set on every bind, replacing the one from the holder's previous
            // position, so a recycled cell opens its current picture.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(IdeaPictureActivity.this, IdeaDetailActivity.class);
                    intent.putExtra("idea_data", url);
                    startActivity(intent);
                }
            });
        }

        public IdeaImageHolder createHolder(ViewGroup parent, int viewType) {
            // Cells are half the screen width less 24 dp. On a 1080 px screen at 3 px per dp that
            // gives 540 - 72 = 468 px square, and CENTER_CROP fills it from the 540 px image.
            int imageSize = DisplayUtils.getScreenWidth(IdeaPictureActivity.this) / 2 -
                    DisplayUtils.dpToPx(IdeaPictureActivity.this, 24.f);
            ImageView iv = new ImageView(IdeaPictureActivity.this);
            iv.setLayoutParams(new ViewGroup.LayoutParams(imageSize, imageSize));
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            return new IdeaImageHolder(iv);
        }
    }

    class IdeaImageHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;

        public IdeaImageHolder(View itemView) {
            super(itemView);
            // The cast holds because createHolder always passes an ImageView as the item view.
            imageView = (ImageView) itemView;
        }
    }
}
