/*
 * Runs the coloring screen for one page. onCreate takes the page from the launching intent, and
 * setupViews wires the toolbar, undo button and tap handling. It restores the page and work after
 * recreation, then has Picasso decode the template and display images into the two Target fields,
 * which hand the bitmaps to the ColoringImageView. A tap either fills at that point with
 * selectedColor or, while pickingMode is on, samples a color into the palette fragment. Bottom-bar
 * fragments are swapped through a back stack that onBackPressed walks. Leaving goes through
 * exitEditor, which saves if dirty before the interstitial prompt finishes the activity.
 */
package org.dradenex.coloring.book.home;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.afollestad.materialdialogs.MaterialDialog;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.umeng.analytics.MobclickAgent;

import me.bestapp.opt.BaseActivity;
import me.bestapp.opt.api.AdEventListener;
import me.bestapp.opt.api.InterstitialManager;

import org.dradenex.coloring.book.ColoringApplication;
import org.dradenex.coloring.book.R;
import org.dradenex.coloring.book.fragments.ColorGroupFragment;
import org.dradenex.coloring.book.fragments.ColorListFragment;
import org.dradenex.coloring.book.fragments.PaintColorFragment;
import org.dradenex.coloring.book.fragments.PaletteFragment;
import org.dradenex.coloring.book.library.LibraryManager;
import org.dradenex.coloring.book.util.DisplayUtils;
import org.dradenex.coloring.book.util.TemplateItem;
import org.dradenex.coloring.book.work.ColoringImageView;
import org.dradenex.coloring.book.work.SavedWork;

public class EditActivity extends BaseActivity implements WorkActionListener {
    private Toolbar toolbar;

    private View undoButton;

    private ColoringImageView coloringView;

    private View loadingLayout;

    private TemplateItem page;
    private SavedWork work;

    private MaterialDialog dialog;

    private boolean pickingMode;

    private Uri imageUri;

    private ColorTipPopup popupWindow;

	/**
	 * Picasso keeps only a weak reference to a Target, so both targets are held in fields to stay
	 * alive until their bitmap arrives.
	 */
	private Target templateTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
            // Supplies the template (line art) bitmap loaded from page.getTemplateUrl().
            coloringView.setTplBmp(bitmap);
        }

        @Override
        public void onBitmapFailed(Drawable drawable) {

        }

        @Override
        public void onPrepareLoad(Drawable drawable) {

        }
    };

    private Target workTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
            // Supplies the display bitmap loaded from page.getDisplayUrl() as the work layer.
            coloringView.setWorkBmp(bitmap);
        }

        @Override
        public void onBitmapFailed(Drawable drawable) {

        }

        @Override
        public void onPrepareLoad(Drawable drawable) {

        }
    };

    /**
     * Read only in onCreateOptionsMenu to show or hide the idea menu item.
     */
    private boolean ideVisible = false;

    /**
     * Must run after setContentView. It assigns coloringView before the restore step and the image
     * loads, which call into it; the undo listener reads coloringView only at click time, so its
     * earlier registration is fine.
     */
    private void setupViews(Bundle savedInstanceState) {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Coloring");

        undoButton = findViewById(R.id.undoBtn);

        loadingLayout = findViewById(R.id.loadingLayout);

        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                coloringView.undo();
            }
        });

        coloringView = findViewById(R.id.coloringView);
        coloringView.setMaximumScale(30);
        coloringView.setOnViewTapListener(new uk.co.senab.photoview.PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                // Any exception thrown while filling or sampling is caught here and the tap leaves
                // the picture unchanged.
                try {
                    if (!pickingMode) {
                        int currentColor = getSelectedColor();
                        coloringView.fillAtPoint(currentColor, x, y);
                    } else {
                        // Picking is one-shot: the color under the tap is read, picking mode is
                        // switched off, and the color reaches the sliders only if the bottom bar
                        // currently holds a PaletteFragment.
                        int color = coloringView.getColorAt(x, y);
                        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.bottomToolbar);
                        onPickingModeChanged(false);
                        if (fragment instanceof PaletteFragment) {
                            ((PaletteFragment)fragment).applyColor(color);
                            ((PaletteFragment)fragment).refreshSliders();
                        }
                    }
                } catch (Exception e) {
                }
            }
        });

        // After recreation the saved page and work replace the page read from the intent in
        // onCreate; on a first launch work stays null when passed to load.
        if (savedInstanceState != null) {
            page = (TemplateItem) savedInstanceState.getSerializable("page");
            this.work = (SavedWork) savedInstanceState.getSerializable("work");

            setupReColoringCallback();
        }

        coloringView.load(page, work);

        // Both images are cropped to a square of screen width. onlyScaleDown leaves smaller images
        // at their size, and the two memory policies bypass Picasso's memory cache in both
        // directions.
        Picasso.with(this).load(page.getTemplateUrl())
                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                .resize(DisplayUtils.getScreenWidth(this), DisplayUtils.getScreenWidth(this))
                .centerCrop()
                .onlyScaleDown()
                .into(templateTarget);

        Picasso.with(this).load(page.getDisplayUrl())
                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                .resize(DisplayUtils.getScreenWidth(this), DisplayUtils.getScreenWidth(this))
                .centerCrop()
                .onlyScaleDown()
                .into(workTarget);

        // imageUri is set in onCreate from LibraryManager.getJsonUri before this method runs.
        if (imageUri != null) {
            openPendingImage();
        }
    }

    private void resetState() {
    }

    private void showExitPrompt() {
        // The activity finishes as soon as the ad reports opened or loaded; onClosed only defers
        // to the base listener.
        InterstitialManager.getInstance().showInterstitial(this, new AdEventListener(){
            @Override
            public void onClosed() {
                super.onClosed();
            }

            @Override
            public void onOpened() {
                super.onOpened();
                finish();
            }

            @Override
            public void onLoaded() {
                super.onLoaded();
                finish();
            }
        });
    }

    public void showPopup(PopupWindow popupWindow) {
        // The cast means any PopupWindow other than a ColorTipPopup throws here. It is kept in the
        // field so onBackPressed can dismiss it first.
        this.popupWindow = (ColorTipPopup) popupWindow;
        View v = findViewById(R.id.main);
        popupWindow.showAtLocation(v, Gravity.NO_GRAVITY, 0, 0);
    }

    @Override
    public void onPickingModeChanged(boolean pickingMode) {
        this.pickingMode = pickingMode;
    }

    @Override
    public void onColorSelected(int color) {
        selectedColor = color;
    }

    /**
     * Index 1 shows PaintColorFragment, 2 ColorGroupFragment and 3 PaletteFragment. Any other
     * index returns before commit, so nothing changes. Each commit pushes a back-stack entry named
     * by index, such as "COLOR_FRAGMENT3", and onBackPressed pops by that name.
     */
    @Override
    public void onItemSelected(int index) {
        try {
            // Picking mode is cleared first so a pending pick is not applied to the newly shown
            // fragment.
            onPickingModeChanged(false);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.addToBackStack("COLOR_FRAGMENT"+index);
            ft.setCustomAnimations(R.anim.bottombar_in_animation, R.anim.bottombar_out_animation);
            Fragment fragment;
            switch (index) {
                case 1:
                    fragment = new PaintColorFragment();
                    break;
                case 2:
                    fragment = new ColorGroupFragment();
                    break;
                case 3:
                    fragment = new PaletteFragment();
                    break;
                default:
                    return;
            }

            ft.replace(R.id.bottomToolbar, fragment);
            ft.commit();
        } catch (Exception e) {
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    public void openPendingImage() {
    }

    /**
     * Fill color used by taps. It is red until onColorSelected sets another.
     */
    private int selectedColor = Color.RED;
    public int getSelectedColor() {
        return selectedColor;
    }

    public void showIdeaDialog() {
        // The custom view is forced to 1000 by 1000 pixels and centered, overriding the
        // MATCH_PARENT values given to the constructor. A tap anywhere on it dismisses the dialog.
        // onCreate calls this on every creation, recreation included.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.ide_dialoglayout, null);
        dialog = new MaterialDialog.Builder(this).
                customView(dialogView, false)
                .build();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.PopupAnimation;
        FrameLayout.LayoutParams lps = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lps.width = 1000;
        lps.height = 1000;
        lps.gravity = Gravity.CENTER;
        dialog.getCustomView().setLayoutParams(lps);
        dialog.getCustomView().setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View view) {
                                              if(dialog != null){
                                                  dialog.dismiss();
                                              }
                                          }
                                      }
        );
        dialog.show();
    }

    /**
     * Callback will be called after selected re-coloring
     */
    public void setupReColoringCallback() {
        // Registered only from setupViews when state is being restored.
        coloringView.setReColoringCallback(new SavedWork.DoneListener() {
            @Override
            public void onDone() {
            }
        });
    }

    public void shareWork() {
        showLoading();
        // isSuccess is not checked: after the save reports back, the screen waits 500 ms, hides
        // the loading layout and opens ShareActivity with the page either way.
        coloringView.save(new SavedWork.SaveListener() {
            @Override
            public void onSaved(boolean isSuccess) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                        Intent intent = new Intent(EditActivity.this, ShareActivity.class);
                        intent.putExtra(LibraryManager.EXTRA_PAGE, page);
                        startActivity(intent);
                        overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
                    }
                }, 500);
            }
        });
    }

    /**
     * Back is handled in this order: dismiss the tip popup, dismiss the idea dialog, ignore the
     * press while the loading layout is visible during a save, then navigate the bottom bar or
     * exit.
     */
    @Override
    public void onBackPressed() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            return;
        }

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            return;
        }

        if (loadingLayout.getVisibility() == View.VISIBLE) {
            return;
        }

        // onCreate's onItemSelected(3) leaves one entry, so a count of 1 means only the initial
        // palette is on the stack and back exits. Trace: start on 3 (count 1), choose 1 (count 2),
        // then 2 (count 3). Back in the group pops to "COLOR_FRAGMENT1" with flags 0, keeping that
        // entry (count 2, paint fragment shown). Back again reaches exitEditor.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1){
            try {
                FragmentManager fragmentManager =  getSupportFragmentManager();
                Fragment fragment = fragmentManager.findFragmentById(R.id.bottomToolbar);
                if (fragment instanceof ColorListFragment || fragment instanceof PaletteFragment) {
                    // From the list or palette, back adds a new paint-fragment entry rather than
                    // popping one.
                    onItemSelected(1);
                } else if (fragment instanceof ColorGroupFragment){
                    fragmentManager.popBackStack("COLOR_FRAGMENT1", 0);
                } else {
                    exitEditor();
                }
            } catch (Exception e) {
            }
        } else {
            exitEditor();
        }
    }

    /**
     * The intent's page is read before setupViews because the image loads use it. setupViews must
     * also precede onItemSelected(3), which commits into the layout's bottomToolbar container.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit2);

        Intent intent = getIntent();
        // With no intent, page stays null and the later page calls in setupViews depend on
        // restored state to supply it.
        if (intent != null) {
            page = (TemplateItem) intent.getSerializableExtra(LibraryManager.EXTRA_PAGE);
        }
        imageUri = LibraryManager.getJsonUri(page, this);

        setupViews(savedInstanceState);
        showIdeaDialog();
        onItemSelected(3);
        resetState();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.edit_menu, menu);
        menu.findItem(R.id.ideButton).setVisible(ideVisible);
        return true;
    }

    @Override
    public void onDestroy() {
        // The interstitial manager is unregistered before the base teardown.
        InterstitialManager.getInstance().unregister(this);

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                exitEditor();
                break;
            }

            case R.id.shareButton: {
                MobclickAgent.onEvent(this, "share_btn");
                shareWork();
                break;
            }

            case R.id.ideButton: {
                MobclickAgent.onEvent(this, "ide_btn");
                startActivity(new Intent(this, IdeaActivity.class));
                break;
            }
        }

        // The result of the base handler is returned even for the items handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // The loading layout never shows on return, even while a save started before still runs.
        loadingLayout.setVisibility(View.GONE);
        resetState();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys "work" and "page" must match those read back in setupViews.
        outState.putSerializable("work", coloringView.getWork());
        outState.putSerializable("page", page);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The tip is shown from a focus change because the window is attached by then, which
        // showAtLocation needs. Clearing the application flag keeps later focus changes, and other
        // activities that check it, from showing it again.
        super.onWindowFocusChanged(hasFocus);
        if (ColoringApplication.getInstance().isShowColorTipView()) {
            ColorTipPopup colorTipPopup = new ColorTipPopup(this);
            showPopup(colorTipPopup);
            ColoringApplication.getInstance().setShowColorTipView(false);
        }
    }

    public void exitEditor() {
        // An unchanged picture skips saving. Otherwise the loading layout blocks back presses
        // until the save reports back, and after 500 ms the exit prompt runs whether or not the
        // save succeeded.
        if (!coloringView.isDirty()) {
            showExitPrompt();
            return;
        }

        showLoading();
        coloringView.save(new SavedWork.SaveListener() {
            @Override
            public void onSaved(boolean isSuccess) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                        showExitPrompt();
                    }
                }, 500);
            }
        });
    }

    public void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
        // Only the view's presence is checked; its drawable must implement Animatable or the cast
        // throws.
        if (loadingLayout.findViewById(R.id.loadingView) != null) {
            Animatable animatable = (Animatable) ((ImageView) loadingLayout.findViewById(R.id.loadingView)).getDrawable();
            animatable.start();
        }
    }

    public void hideLoading() {
        loadingLayout.setVisibility(View.GONE);
        if (loadingLayout.findViewById(R.id.loadingView) != null) {
            Animatable animatable = (Animatable) ((ImageView) loadingLayout.findViewById(R.id.loadingView)).getDrawable();
            animatable.stop();
        }
    }

}
