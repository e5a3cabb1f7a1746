/*
 * The coloring editor screen. onCreate gets the page from the intent or the saved state, shows a
 * scaled preview of the template, adds a ColoringView built from the page's loader, opens the
 * palette toolbar and shows the loading overlay until the view reports it has finished. The
 * painted and loaded flags, set by the paint listener, decide when sharing and pausing save and
 * when onResume hides the overlay. Back presses close any popup first, then step back through the
 * bottom-toolbar fragments, then finish.
 */
package org.dradenex.coloring.book.coloring2;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;

import me.bestapp.opt.BaseActivity;
import me.bestapp.opt.api.InterstitialManager;

import org.dradenex.coloring.book.R;
import org.dradenex.coloring.book.fragments.ColorGroupFragment;
import org.dradenex.coloring.book.fragments.ColorListFragment;
import org.dradenex.coloring.book.fragments.PaintColorFragment;
import org.dradenex.coloring.book.fragments.PaletteFragment;
import org.dradenex.coloring.book.home.ColorTipPopup;
import org.dradenex.coloring.book.home.IdeaActivity;
import org.dradenex.coloring.book.home.ShareActivity;
import org.dradenex.coloring.book.home.WorkActionListener;
import org.dradenex.coloring.book.library.LibraryManager;
import org.dradenex.coloring.book.util.DisplayUtils;
import org.dradenex.coloring.book.util.TemplateItem;

import uk.co.senab.photoview.PhotoView;

public class SmoothEditActivity extends BaseActivity implements WorkActionListener {

    private ColoringView canvas;
    private Uri imageUri;
    /**
     * Set through onPickingModeChanged; any bottom-toolbar change resets it to false.
     */
    private boolean pickingMode;
    private Toolbar toolbar;
    private PhotoView photoView;
    private View undoButton;
    private View loadingLayout;
    private ColoringBook pageLoader;
    /**
     * Nothing in this class sets it to true, so onCreateOptionsMenu keeps the idea button hidden.
     */
    private boolean ideaEnabled = false;
    /**
     * Red until onColorSelected passes a new color on to the canvas.
     */
    private int selectedColor = Color.RED;
    private ColorTipPopup tipPopup;
    private MaterialDialog infoDialog;
    private TemplateItem page;
    /**
     * Set once the canvas reports it has finished; onResume uses it to keep the loading overlay
     * hidden.
     */
    private boolean loaded;
    /**
     * True after any paint event; together with canvas.hasChanges, it decides whether sharing and
     * onPause save.
     */
    private boolean painted;

    /**
     * The undo button reads canvas when clicked, and onCreate assigns canvas before calling this.
     */
    private void initViews(Bundle state) {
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
                canvas.undo();
            }
        });

        if (imageUri != null) {
            onImageLoaded();
        }
    }

    private void refreshState() {
    }

    /**
     * Builds a new dialog on each call and keeps it in a local, not in infoDialog; because it is
     * cancelable, back closes it.
     */
    private void showInfoDialog() {
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .cancelable(true)
                .content(R.string.do_nothing)
                .negativeText(R.string.close)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction d) {
                        dialog.dismiss();
                    }
                }).build();
        // The window animation is set before show, so it already applies when the dialog opens.
        dialog.getWindow().getAttributes().windowAnimations = R.style.PopupAnimation;
        dialog.show();
    }


    @Override
    public void onPickingModeChanged(boolean pickingMode) {
        this.pickingMode = pickingMode;
    }

    /**
     * Only a PaletteFragment in the bottom toolbar receives the color; any other fragment ignores
     * it.
     */
    public void updateBottomColor(int color) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.bottomToolbar);
        if (fragment instanceof PaletteFragment) {
            ((PaletteFragment) fragment).applyColor(color);
        }
    }

    @Override
    public void onColorSelected(int color) {
        selectedColor = color;
        canvas.setSelectedColor(selectedColor);
    }

    /**
     * Ids 1, 2 and 3 open the paint-color, color-group and palette fragments. Each is pushed onto
     * the back stack as "COLOR_FRAGMENT" plus its id, and onBackPressed pops to those names. Any
     * other id returns without committing. Exceptions, such as committing after the state was
     * saved, are swallowed, so the toolbar just stays as it is.
     */
    @Override
    public void onItemSelected(int id) {
        try {
            onPickingModeChanged(false);

            FragmentManager fm = getSupportFragmentManager();

            FragmentTransaction ft = fm.beginTransaction();
            String tag = "COLOR_FRAGMENT" + id;
            ft.addToBackStack(tag);

            // Custom animations apply only to operations added after this call, so this must come
            // before replace.
            ft.setCustomAnimations(R.anim.bottombar_in_animation, R.anim.bottombar_out_animation);

            Fragment fragment;
            switch (id) {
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

    public boolean isPickingMode() {
        return pickingMode;
    }

    public void clearBottomToolbar() {
        onPickingModeChanged(false);
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.bottomToolbar);
        if (fragment instanceof PaletteFragment) {
            ((PaletteFragment) fragment).refreshSliders();
        }
    }

    public void onImageLoaded() {
    }

    /**
     * With nothing painted, only the info dialog is shown. Otherwise the canvas saves with the
     * overlay showing. On success, after 200 ms, the share screen opens with the same page extra.
     * Cancel and failure hide the overlay.
     */
    public void sharePainting() {
        if (!painted && !canvas.hasChanges()) {
            showInfoDialog();
            return;
        }
        showLoading();
        canvas.save(new SaveCallback() {
            @Override
            public void onCancelled() {
                hideLoading();
                loadingLayout.setVisibility(View.GONE);
            }

            @Override
            public void onSaved(final ShareResult result) {
                // new Handler() binds to the looper of the thread that runs onSaved, so the
                // delayed start runs on that thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                        Intent intent = new Intent(SmoothEditActivity.this, ShareActivity.class);
                        intent.putExtra(LibraryManager.EXTRA_PAGE, page);
                        startActivity(intent);
                        overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
                    }
                }, 200);
            }

            @Override
            public void onFailed() {
                hideLoading();
                loadingLayout.setVisibility(View.GONE);
            }
        });
    }

    public void exitEditor() {
        finish();
    }

    /**
     * Handled in order: the tip popup, the info dialog, a visible loading overlay, toolbar
     * navigation, and finally exiting.
     */
    @Override
    public void onBackPressed() {
        if (tipPopup != null && tipPopup.isShowing()) {
            tipPopup.dismiss();
            return;
        }
        if (infoDialog != null && infoDialog.isShowing()) {
            infoDialog.dismiss();
            return;
        }
        // Back is ignored while the overlay is up, so the user cannot leave during loading or
        // saving.
        if (loadingLayout.getVisibility() == View.VISIBLE) {
            return;
        }

        // The palette opened in onCreate is itself a back-stack entry, so with only that one
        // entry, back exits.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            FragmentManager fragmentManager = getSupportFragmentManager();

            Fragment fragment = fragmentManager.findFragmentById(R.id.bottomToolbar);
            // From the list or palette fragments, back opens the paint-color fragment as a new
            // transaction instead of popping.
            if (fragment instanceof ColorListFragment || fragment instanceof PaletteFragment) {
                onItemSelected(1);
                return;
            } else if (fragment instanceof ColorGroupFragment) {
                // Flag 0 pops entries above the newest "COLOR_FRAGMENT1" but keeps that entry.
                fragmentManager.popBackStack("COLOR_FRAGMENT1", 0);
                return;
            }
        }

        exitEditor();
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.smooth_edit);

        Intent intent = getIntent();
        if (intent != null) {
            page = (TemplateItem) intent.getSerializableExtra(LibraryManager.EXTRA_PAGE);
        }
        // The intent extra wins; the saved "page" is used only when the intent has none. Either
        // way page must be non-null below.
        if (state != null && page == null) {
            page = (TemplateItem) state.getSerializable("page");
        }

        pageLoader = page.createLoader(this);

        photoView = findViewById(R.id.photoView);

        // The preview is scaled down to at most the target size on both sides, center-cropped and
        // never cached.
        Picasso.with(this)
                .load(page.getTemplateUrl())
                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                .resize(DisplayUtils.getTargetSize(this), DisplayUtils.getTargetSize(this))
                .centerCrop()
                .onlyScaleDown()
                .into(photoView);

        canvas = new ColoringView(this, pageLoader, new PaintListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onPainted(int value) {
                painted = true;
            }

            @Override
            public void onFinished() {
                loaded = true;
                hideLoading();
                loadingLayout.setVisibility(View.GONE);
            }

            @Override
            public void onCancel() {
            }
        });
        ((ViewGroup) findViewById(R.id.painting_container)).addView(canvas);
        // showLoading, called below, needs the loadingLayout that initViews looks up.
        initViews(state);
        // The palette becomes the first back-stack entry, which the count check in onBackPressed
        // relies on.
        onItemSelected(3);
        InterstitialManager.getInstance().preload(this);

        showLoading();
        refreshState();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.edit_menu, menu);
        menu.findItem(R.id.ideButton).setVisible(ideaEnabled);
        return true;
    }

    @Override
    public void onDestroy() {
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
                sharePainting();
                break;
            }

            case R.id.ideButton: {
                MobclickAgent.onEvent(this, "ide_btn");

                startActivity(new Intent(this, IdeaActivity.class));
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Saves without a callback whenever anything was painted, so leaving the screen keeps
     * progress; only then is the canvas paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (painted || canvas.hasChanges()) {
            canvas.save(null);
        }
        canvas.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);

        if (loaded) {
            loadingLayout.setVisibility(View.GONE);
        }
        canvas.onResume();

        refreshState();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // Lets onCreate restore the page when the recreating intent lacks it.
        state.putSerializable("page", page);
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * The loading view's drawable must implement Animatable, or the cast throws.
     */
    public void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);

        ImageView loadingView = loadingLayout.findViewById(R.id.loadingView);
        if (loadingLayout.findViewById(R.id.loadingView) != null) {
            Animatable drawable = (Animatable) loadingView.getDrawable();
            drawable.start();
        }
    }

    /**
     * Stops the animation and hides the template preview, but leaves loadingLayout as it is;
     * callers that need the overlay gone set it to GONE themselves.
     */
    public void hideLoading() {
        if (loadingLayout.findViewById(R.id.loadingView) != null) {
            Animatable drawable = (Animatable) ((ImageView) loadingLayout.findViewById(R.id.loadingView)).getDrawable();
            drawable.stop();
        }
        photoView.setVisibility(View.GONE);
    }
}
