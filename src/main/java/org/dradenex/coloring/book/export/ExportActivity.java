/*
 * Reads the library drawing passed as JSON, points the collage renderer at the drawing's JPEG, and
 * on Next renders the collage to a PNG. It then hands that file's path, together with the same
 * drawing JSON, to Frame1Activity. The renderer belongs to the CollageView and is released in
 * onDestroy. Analytics pause and resume calls follow the activity's lifecycle.
 */
package org.dradenex.coloring.book.export;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;

import org.dradenex.coloring.book.ColoringApplication;
import org.dradenex.coloring.book.R;
import org.dradenex.coloring.book.library.LibraryItem;
import org.dradenex.coloring.book.util.BaseActivity;
import org.dradenex.coloring.book.work.SavedWork;

/**
 * Shows the library drawing of the "drawing" extra (LibraryItem JSON) composed by CollageRenderer,
 * and passes the rendered image on to Frame1Activity.
 */
public class ExportActivity extends BaseActivity {
    CollageView collageView;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Gson gives null for a missing extra, and the next use of drawing would then throw, so
        // callers must always send the drawing extra.
        LibraryItem drawing = new Gson().fromJson(getIntent().getStringExtra("drawing"), LibraryItem.class);
        collageView = findViewById(R.id.collage_view);
        // The JPEG that the editor's save wrote: the coloured page with its outline.
        collageView.renderer.setSourcePath("file://" + drawing.getJpgFile().getAbsolutePath());
        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAndFrame();
            }
        });
    }

    /**
     * Renders the collage to export.png in the app directory, replacing the previous one, then
     * opens Frame1Activity with it. A source still loading is missing from the image.
     */
    public void saveAndFrame() {
        File file = new File(ColoringApplication.getAppDirFile(), "export.png");
        // Called without a canvas, render returns its result as a bitmap that this method then
        // owns. A null result ends the export quietly, with no file written and no screen opened.
        Bitmap bmp = collageView.renderer.render(this, null);
        if (bmp == null) {
            return;
        }
        try {
            SavedWork.writeBitmap(bmp, file.getPath(), Bitmap.CompressFormat.PNG);
        } catch (IOException e) {
            Log.e("ExportActivity", e.getMessage(), e);
            return;
        } finally {
            // Recycled in finally, after both success and failure, since only the PNG on disk is
            // kept.
            bmp.recycle();
        }
        Intent intent = new Intent(this, Frame1Activity.class);
        intent.putExtra("path", file.getAbsolutePath());
        // The drawing JSON is forwarded unchanged, so Frame1Activity receives the same item this
        // screen showed.
        intent.putExtra("drawing", getIntent().getStringExtra("drawing"));
        startActivity(intent);
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the renderer's resources once the screen is gone.
        collageView.renderer.release();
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
}
