/*
 * Previews filters on a finished page and saves the filtered image. setupViews reads the page from
 * the intent, sizes a square preview and loads the template into it. It then wires a line-style
 * radio group, a vignette toggle and a horizontal list of filters. Every control calls
 * applyFilter, which reads the state of all controls at once and pushes it to the preview before
 * rerendering. Saving writes the preview bitmap asynchronously as a PNG to the page's saved path,
 * then sets RESULT_OK and finishes without waiting for the write.
 */
package org.dradenex.coloring.book.home;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.umeng.analytics.MobclickAgent;

import java.util.LinkedList;
import java.util.List;

import me.bestapp.opt.BaseActivity;
import me.bestapp.opt.api.InterstitialManager;

import org.dradenex.coloring.book.R;
import org.dradenex.coloring.book.library.LibraryManager;
import org.dradenex.coloring.book.ui.FilterRadioButton;
import org.dradenex.coloring.book.util.DisplayUtils;
import org.dradenex.coloring.book.util.TemplateItem;
import org.dradenex.coloring.book.work.FilterAdapter;
import org.dradenex.coloring.book.work.FilterItem;
import org.dradenex.coloring.book.work.FilterPreviewView;
import org.dradenex.coloring.book.work.SavedWork;

public class FilterActivity extends BaseActivity {

    private TemplateItem page;

    private Toolbar toolbar;

    private RecyclerView filterList;
    private RadioGroup lineStyleGroup;
    private FilterRadioButton blackLineButton;
    private FilterRadioButton whiteLineButton;
    private FilterRadioButton normalLineButton;
    private View vignetteButton;

    private FilterPreviewView previewView;

    private FilterAdapter filterAdapter;

    private void refreshState(){
    }

    private void setupViews(){
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.filter_title_toolbar);

        Intent intent = getIntent();
        page = (TemplateItem) intent.getSerializableExtra(LibraryManager.EXTRA_PAGE);

        previewView = findViewById(R.id.preview);
        View previewLayout = findViewById(R.id.previewLayout);
        // The preview is a square of two thirds of the screen width or half its height, whichever
        // is smaller; for 1080 by 1920 that is min(720, 960) = 720 pixels.
        int previewSize = Math.min((DisplayUtils.getScreenWidth(this)*2)/3, DisplayUtils.getScreenHeight(this)/2);
        ViewGroup.LayoutParams lps = previewLayout.getLayoutParams();
        lps.width = previewSize;
        lps.height = previewSize;
        previewLayout.setLayoutParams(lps);

        previewView.loadTemplate(page);

        lineStyleGroup = findViewById(R.id.lineStyleRadioGroup);
        blackLineButton = findViewById(R.id.blackLineRadioButton);
        whiteLineButton = findViewById(R.id.whiteLineRadioButton);
        normalLineButton = findViewById(R.id.normalLineRadioButton);

        vignetteButton = findViewById(R.id.vignetteBtn);

        // The default check is made before the listener is attached, so it does not call
        // applyFilter while filterAdapter, which applyFilter reads, is still null.
        lineStyleGroup.check(R.id.blackLineRadioButton);
        lineStyleGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                applyFilter();
            }
        });

        vignetteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Selection state of the button itself is the vignette flag that applyFilter
                // reads.
                vignetteButton.setSelected(!vignetteButton.isSelected());
                applyFilter();
            }
        });

        filterList = findViewById(R.id.filterList);
        List<FilterItem> dataSet = buildFilterItems();

        filterAdapter = new FilterAdapter(this, dataSet);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        ((LinearLayoutManager) layoutManager).setOrientation(LinearLayoutManager.HORIZONTAL);
        filterList.setLayoutManager(layoutManager);
        filterList.setHasFixedSize(true);
        filterList.setAdapter(filterAdapter);
    }

    /**
     * Builds the filter items from the filter name and texture arrays
     */
    public List<FilterItem> buildFilterItems(){
        List<FilterItem> dataSet = new LinkedList<>();

        String[] filterNameArray = getResources().getStringArray(R.array.filterNameList);
        String[] filterNameValueArray = getResources().getStringArray(R.array.filterTextureList);

        int i = 0;
        for (String filterName : filterNameArray) {
            FilterItem item = new FilterItem();
            item.label = filterName;
            if (!TextUtils.isEmpty(filterNameValueArray[i])) {
                item.thumbUrl = "file:///android_asset/filter/" + filterNameValueArray[i];
            } else {
                item.minWidth = DisplayUtils.dpToPx(this, 80.0F);
            }

            // Each item's click rerenders from the adapter's current selection and the other
            // controls.
            item.clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    applyFilter();
                }
            };

            dataSet.add(item);
            ++i;
        }

        return dataSet;
    }

    /**
     * Border style is 0 for black lines (the default, when neither other button is checked), 1 for
     * white and 2 for normal. All three settings are set on the preview before
     * previewView.applyFilter renders with them.
     */
    public void applyFilter() {
        int borderStyle = 0;
        if (whiteLineButton.isChecked()) {
            borderStyle = 1;
        }

        if (normalLineButton.isChecked()) {
            borderStyle = 2;
        }

        FilterItem item = filterAdapter.getSelectedItem();

        previewView.setBorderStyle(borderStyle);

        previewView.setFilterItem(item);
        previewView.setVignette(vignetteButton.isSelected());


        previewView.applyFilter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);

        setupViews();
        // The interstitial manager is initialised before an ad is requested, with no listener, and
        // is unregistered in onDestroy.
        InterstitialManager.getInstance().init(this);
        InterstitialManager.getInstance().showInterstitial(this, null);
        refreshState();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.filter_menu, menu);
        return true;
    }

    @Override
    public void onDestroy(){
        InterstitialManager.getInstance().unregister(this);

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                break;
            }

            case R.id.saveButton: {
                // The preview drops its reference to the bitmap, which goes only to the async
                // save. On completion a broadcast whose action ends with the page's workId is sent
                // whatever isSuccess is, while the activity has already returned RESULT_OK and
                // finished.
                Bitmap bitmap = previewView.getPreviewBmp();

                previewView.setPreviewBmp(null);
                SavedWork.saveBitmapAsync(bitmap, page.getSavedPath(), Bitmap.CompressFormat.PNG, true, new SavedWork.SaveListener() {
                    @Override
                    public void onSaved(boolean isSuccess) {
                        sendBroadcast(new Intent("com.picsmoon.coloring.REFRESH_SHARE_PNG_ACTION_" + page.workId));
                    }
                });

                setResult(RESULT_OK);

                finish();
                break;
            }

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause(){
        super.onPause();

        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        MobclickAgent.onResume(this);

        refreshState();
    }
}
