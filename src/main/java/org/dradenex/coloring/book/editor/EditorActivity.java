/*
 * Runs the colouring screen: a DrawingView canvas, a paged palette strip whose arrow buttons
 * preview the neighbouring palettes, a ViewFlipper that swaps the strip for a palette-type menu,
 * and toolbar actions. onCreate wires the views, restores the last palette page and colour from
 * preferences, and either opens the named library item or resets to a blank drawing. Colour
 * choices arrive as local broadcasts with a "color:" URI and are handled only between onResume and
 * onPause. Leaving the screen saves the drawing and releases GL, then goes through requestExit
 * when there is undo history.
 */
package org.dradenex.coloring.book.editor;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.lsjwzh.widget.recyclerviewpager.RecyclerViewPager;
import com.nineoldandroids.animation.ObjectAnimator;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.math.BigInteger;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import me.bestapp.opt.api.a_2;
import me.bestapp.opt.api.d_2;

import org.dradenex.coloring.book.ColoringApplication;
import org.dradenex.coloring.book.R;
import org.dradenex.coloring.book.colorpicker.PaletteData;
import org.dradenex.coloring.book.colorpicker.PalettePagerAdapter;
import org.dradenex.coloring.book.colorpicker.RecentPaletteFragment;
import org.dradenex.coloring.book.export.ExportActivity;
import org.dradenex.coloring.book.library.LibraryItem;
import org.dradenex.coloring.book.library.LibraryManager;
import org.dradenex.coloring.book.util.BaseActivity;

public class EditorActivity extends BaseActivity {
    View toolbar = null;
    View progressView = null;
    View pickerView = null;
    ImageButton undoButton = null;
    ImageButton dropperButton = null;

    RecyclerViewPager palettePager = null;
    Button paletteLeftButton = null;
    Button paletteRightButton = null;
    ImageButton paletteMenuButton = null;
    DrawingView drawingView = null;

    public static final int GRADIENT_PAGE_COUNT = PaletteData.gradients.length;
    /**
     * Both values are read from PaletteData when the class loads; HUE_PAGE_END is the gradient
     * count plus the hue count, so 4 gradients and 12 hues give 16.
     */
    public static final int HUE_PAGE_END = PaletteData.hues.length + GRADIENT_PAGE_COUNT;

    PalettePagerAdapter paletteAdapter = null;
    /**
     * Created anew in each onResume and set back to null in onPause, so it is non-null only while
     * the activity is resumed.
     */
    BroadcastReceiver colorReceiver = null;

    ViewFlipper paletteFlipper = null;

    /**
     * Stays null when the activity starts without a "name" extra.
     */
    LibraryItem drawing = null;

    /**
     * Passes this activity and an anonymous callback to d_2.a().a; of the callback's three
     * methods, b and c finish the activity, while a only calls super, so the screen stays open in
     * that case.
     */
    private void requestExit() {
        d_2.a().a(this, new a_2() {
            @Override
            public void a() {
                super.a();
            }

            @Override
            public void b() {
                super.b();
                finish();
            }

            @Override
            public void c() {
                super.c();
                finish();
            }
        });
    }

    /**
     * The smooth path animates to page n; the immediate path first refreshes the fragment at n so
     * its content is current before the jump. Both paths make the pager and both arrow buttons
     * visible.
     */
    void selectPage(int n, boolean smooth) {
        if(smooth) {
            palettePager.smoothScrollToPosition(n);
        } else {
            paletteAdapter.getFragment(n).refresh();
            palettePager.scrollToPosition(n);
        }
        palettePager.setVisibility(View.VISIBLE);
        paletteLeftButton.setVisibility(View.VISIBLE);
        paletteRightButton.setVisibility(View.VISIBLE);
    }

    /**
     * Private preferences named "editor" keep the last chosen colour under "colorLong".
     */
    public SharedPreferences getEditorPrefs() {
        return getSharedPreferences("editor", MODE_PRIVATE);
    }

    /**
     * Shows the tap tip with a 300 ms fade-in until the user dismisses it once; the tap stores
     * SHOW_TIP as true, so later calls do nothing. The tip image's drawable must be Animatable, or
     * the casts throw.
     */
    public void showTipIfNeeded() {
        if(!ColoringApplication.getInstance().getBooleanPref("SHOW_TIP", false)) {
            final ImageView tapTip = findViewById(R.id.tap_tip);
            final View tipView = findViewById(R.id.tip_view);
            tipView.setVisibility(View.VISIBLE);
            ObjectAnimator animator = ObjectAnimator.ofFloat(tipView, "alpha", 0.0f, 1.0f);
            animator.setDuration(300L);
            animator.setInterpolator(new AccelerateInterpolator());
            animator.start();
            ((Animatable)tapTip.getDrawable()).start();
            tipView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ColoringApplication.getInstance().putBooleanPref("SHOW_TIP", true);
                    ((Animatable)tapTip.getDrawable()).stop();
                    tipView.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override protected void onCreate(final Bundle savedInstanceState) {
        Log.d("EditorActivity", "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor);

        toolbar = findViewById(R.id.toolbar);
        undoButton = findViewById(R.id.action_undo);
        // A long press on undo asks for confirmation and then resets the whole drawing; returning
        // true keeps a normal click from firing as well.
        undoButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Log.d("EditorActivity", "onLongClick " + view);
                new AlertDialog.Builder(EditorActivity.this)
                        .setMessage(R.string.confirm_reset_drawing)
                        .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                drawingView.reset();
                            }
                        })
                        .setNegativeButton(R.string.dialog_cancel, null)
                        .show();
                return true;
            }
        });
        dropperButton = findViewById(R.id.action_dropper);
        paletteFlipper = findViewById(R.id.palette_vp);
        // showNext, from the palette menu button, brings up the palette-type menu, and each type
        // button goes back with showPrevious; onBackPressed also returns to child 0.
        paletteFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.bottombar_in_animation));
        paletteFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.bottombar_out_animation));

        findViewById(R.id.button_palettes).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.d("EditorActivity", "palettes");
                // The three type buttons pass 0 (gradients), 1 (hues) and 2 (palettes); the
                // returned index is scrolled to without animation once the flipper is back on the
                // strip.
                int n = paletteAdapter.switchPaletteType(2);
                paletteFlipper.showPrevious();
                palettePager.scrollToPosition(n);
            }
        });
        findViewById(R.id.button_hues).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.d("EditorActivity", "hues");
                final int pos = paletteAdapter.switchPaletteType(1);
                paletteFlipper.showPrevious();
                palettePager.scrollToPosition(pos);
            }
        });
        findViewById(R.id.button_gradients).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.d("EditorActivity", "gradients");
                final int pos = paletteAdapter.switchPaletteType(0);
                paletteFlipper.showPrevious();
                palettePager.scrollToPosition(pos);
            }
        });

        paletteMenuButton = findViewById(R.id.paletteMenuButton);
        paletteMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("EditorActivity", "paletteMenuClicked");
                paletteAdapter.savePosition(palettePager.getCurrentPosition());
                paletteFlipper.showNext();
            }
        });

        drawingView = findViewById(R.id.surfaceView);
        // Restores the colour last stored by the broadcast receiver, or falls back to the first
        // colour of the first palette.
        long defaultColor = getEditorPrefs().getLong("colorLong", PaletteData.allPalettes[0].colors[0]);
        drawingView.setCurrentColor(defaultColor);

        palettePager = findViewById(R.id.viewpager);
        paletteAdapter = new PalettePagerAdapter(getSupportFragmentManager());
        if (palettePager != null) {
            palettePager.setAdapter(paletteAdapter);
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        palettePager.setLayoutManager(layoutManager);
        OverScrollDecoratorHelper.setUpOverScroll(palettePager, 1);

        paletteLeftButton = findViewById(R.id.palette_pager_left);
        paletteRightButton = findViewById(R.id.palette_pager_right);

        paletteLeftButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.d("EditorActivity", "pageLeft");
                final int currentPosition = palettePager.getCurrentPosition();
                // The arrow buttons step one page at a time and stop at the first and last pages
                // instead of wrapping.
                if(currentPosition > 0) {
                    palettePager.smoothScrollToPosition(currentPosition - 1);
                }
            }
        });
        paletteRightButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.d("EditorActivity", "pageRight");
                final int currentPosition = palettePager.getCurrentPosition();
                if(currentPosition < paletteAdapter.getFragmentCount() - 1) {
                    palettePager.smoothScrollToPosition(currentPosition + 1);
                }
            }
        });

        RecyclerViewPager.OnPageChangedListener pageListener = new RecyclerViewPager.OnPageChangedListener() {
            @Override
            public void OnPageChanged(int oldPosition, int position) {
                Log.d("EditorActivity", "palette onpage " + position);
                final int size = getResources().getDimensionPixelSize(R.dimen.color_picker_button_size);
                // Position 0 has no left neighbour, so the left button loses its background and is
                // disabled; in the same way, with 10 pages, position 9 disables the right button.
                if(position == 0) {
                    //noinspection deprecation
                    paletteLeftButton.setBackgroundResource(0);
                    paletteLeftButton.setEnabled(false);
                } else {
                    Drawable left = paletteAdapter.getPalette(position - 1).getDrawable(8, getResources(), size);
                    // setBackground exists only from Jelly Bean; older platforms use the
                    // deprecated setBackgroundDrawable.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        paletteLeftButton.setBackground(left);
                    } else {
                        //noinspection deprecation
                        paletteLeftButton.setBackgroundDrawable(left);
                    }
                    paletteLeftButton.setEnabled(true);
                }
                if(position >= paletteAdapter.getFragmentCount() - 1) {
                    //noinspection deprecation
                    paletteRightButton.setBackgroundResource(0);
                    paletteRightButton.setEnabled(false);
                } else {
                    Drawable right = paletteAdapter.getPalette(position + 1).getDrawable(0, getResources(), size);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        paletteRightButton.setBackground(right);
                    } else {
                        //noinspection deprecation
                        paletteRightButton.setBackgroundDrawable(right);
                    }
                    paletteRightButton.setEnabled(true);
                }
                // Persisting the page here is what lets the next onCreate reopen the strip on the
                // same palette.
                ColoringApplication.getInstance().putIntPref("palettePage", position);
                drawingView.openColorEditor(false, false);
            }
        };
        // The saved page is applied before the listener is registered, and the listener is then
        // called directly, so the arrow previews and disabled states are correct without waiting
        // for a scroll event.
        int palettePage = ColoringApplication.getInstance().getIntPref("palettePage", 0);
        palettePager.scrollToPosition(palettePage);
        palettePager.addOnPageChangedListener(pageListener);
        pageListener.OnPageChanged(0, palettePage);

        pickerView = findViewById(R.id.pickerView);
        // The colour preview starts invisible and disabled; DrawingView keeps it as colorPreview
        // and controls it from then on.
        pickerView.setEnabled(false);
        pickerView.setAlpha(0.0f);
        drawingView.colorPreview = pickerView;

        progressView = findViewById(R.id.progressView);
        drawingView.fadingView = progressView;

        String key = getIntent().getStringExtra("name");
        // Without a "name" extra, the canvas is reset with outlineTexture set to -1 and the
        // progress view shown, and onCreate returns early, which skips the closing log and leaves
        // drawing null.
        if(key == null) {
            drawingView.fadingView.setVisibility(View.VISIBLE);
            drawingView.outlineTexture = -1;
            drawingView.reset();
            return;
        } else {
            drawing = LibraryManager.getInstance().resolveItem(key);
            try {
                // An IOException while loading is only printed, and the activity stays open.
                drawingView.setDrawing(drawing);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Log.d("EditorActivity", "onCreate done");

    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // The activity is handed to d_2.a().b first, then the canvas's bitmap fields are cleared.
        d_2.a().b(this);

        Log.d("EditorActivity", "onDestroy");
        drawingView.indexBitmap = null;
        drawingView.colorsBitmap = null;
    }

    @Override public void onBackPressed() {
        // Back first closes the palette-type menu, if it is showing, and does nothing else.
        if(paletteFlipper.getDisplayedChild() > 0) {
            paletteFlipper.setDisplayedChild(0);
            return;
        }

        // A visible progress view means an exit is already under way, so repeated presses are
        // ignored.
        if (progressView != null && progressView.getVisibility() == View.VISIBLE) {
            return;
        } else {
            progressView.setVisibility(View.VISIBLE);
        }
        // Undo state is captured before saving; if save or releaseGl throws, the activity still
        // finishes, without going through requestExit.
        boolean canUndo = drawingView.canUndo();
        try {
            drawingView.save();
            drawingView.releaseGl();
            if (canUndo) {
                requestExit();
            } else {
                finish();
            }
        } catch(final Exception ee) {
            finish();
        }
    }

    public void onClickDone(final View view) {
        // Export runs only for a drawing that has an outline: it is saved first, then
        // ExportActivity receives the item as JSON, a freshly built burn texture, and
        // DrawingView's outline and index texture values.
        if(drawingView.hasOutline()) {
            drawingView.save();
            Intent intent = new Intent(getApplicationContext(), ExportActivity.class);
            intent.putExtra("drawing", drawing.toJson());
            intent.putExtra("texture", drawingView.createBurnTexture());
            intent.putExtra("outline", drawingView.outlineTexture);
            intent.putExtra("indexTexture", drawingView.indexTexture);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        }
    }

    /**
     * Toggles dropper mode, with DrawingView's longPressed flag following the button's selected
     * state; the broadcast receiver deselects the button after a pick.
     */
    public void onClickDropper(final View view) {
        Log.d("EditorActivity", "dropper");
        boolean selected = dropperButton.isSelected();
        dropperButton.setSelected(!selected);
        drawingView.longPressed = dropperButton.isSelected();
    }

    public void onClickHelp(final View view) {
        Log.d("EditorActivity", "help");
    }

    /**
     * Uses the same save-and-exit path as back, but without the menu and in-progress checks or the
     * fallback for exceptions.
     */
    public void onClickHome(final View view) {
        Log.d("EditorActivity", "home");
        progressView.setVisibility(View.VISIBLE);
        boolean canUndo = drawingView.canUndo();
        drawingView.save();
        drawingView.releaseGl();
        if(canUndo) {
            requestExit();
        } else {
            finish();
        }
    }

    public void onClickRedo(final View view) {
        Log.d("EditorActivity", "redo");
        drawingView.redo();
    }
    public void onClickUndo(final View view) {
        Log.d("EditorActivity", "undo");
        drawingView.undo();
    }

    public void noop() {}

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id) {
            // The up/home item is consumed without action.
            case android.R.id.home: {
                return true;
            }
            default: return super.onOptionsItemSelected(item);
        }
    }

    @Override public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        // Unregistering here pairs with the registration in onResume, so colour broadcasts are
        // never handled while the activity is paused.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(colorReceiver);
        colorReceiver = null;
    }

    @Override public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        colorReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("EditorActivity", "BroadcastReceiver");
                // The URI's scheme-specific part is read as base-16 text; for example,
                // "color:ff336699" gives 0xFF336699, which is 4281558681 as a long.
                String color = intent.getData().getSchemeSpecificPart();
                long colorLong = new BigInteger(color, 16).longValue();
                drawingView.setCurrentColor(colorLong);
                SharedPreferences.Editor prefs = getEditorPrefs().edit();
                prefs.putLong("colorLong", colorLong);
                // commit writes synchronously, so onWindowFocusChanged and the next onCreate
                // restore this colour.
                prefs.commit();
                // For dropper picks, the button is deselected, the colour is added to the current
                // page's palette at the index RecentPaletteFragment reports, and the strip
                // switches to type 2 and jumps to the last palette page without animation.
                if(intent.getBooleanExtra("isPicker", false)) {
                    dropperButton.setSelected(false);

                    // The cast keeps only the low 32 bits, which hold the whole ARGB value.
                    int i = RecentPaletteFragment.peekRecentIndex((int) colorLong);
                    paletteAdapter.getFragment(palettePager.getCurrentPosition()).getPalette()
                            .addColor(pickerView, i, colorLong);

                    paletteAdapter.switchPaletteType(2);
                    selectPage(PaletteData.palettes.length - 1, false);
                }
            }
        };
        // Only ACTION_EDIT intents with the "color" scheme reach the receiver.
        IntentFilter filter = new IntentFilter(Intent.ACTION_EDIT);
        filter.addDataScheme("color");
        LocalBroadcastManager.getInstance(this).registerReceiver(colorReceiver, filter);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        Log.d("EditorActivity", "onWindowFocusChanged " + hasFocus);
        super.onWindowFocusChanged(hasFocus);
        // Runs each time focus returns, when view heights are known. The pan is half the toolbar
        // height minus half the pager height (toolbar 120 and pager 200 give -40). Scale fits the
        // height left between them, capped at 1: width 1080 with 1600 free gives 1.48, so 1.0, and
        // with 1000 free gives about 0.93.
        if(hasFocus) {
            int pagerHeight = palettePager.getHeight();
            int toolbarHeight = toolbar.getHeight();
            drawingView.setPan(0.0f, -pagerHeight / 2 + toolbarHeight / 2);
            drawingView.setScale(Math.min(1.0f, 1.0f / ((float) drawingView.getWidth() / (drawingView.getHeight() - pagerHeight - toolbarHeight))));

            // Re-applies the saved colour each time focus returns, so a colour stored while the
            // window lacked focus is picked up.
            long defaultColor = getEditorPrefs().getLong("colorLong", PaletteData.allPalettes[0].colors[0]);
            drawingView.setCurrentColor(defaultColor);

            // Posting defers openColorEditor until after this focus callback has returned.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    drawingView.openColorEditor(false, false);
                }
            });
        }
    }
}
