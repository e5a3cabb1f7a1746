package org.dradenex.coloring.book.home;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;

import me.bestapp.opt.BaseActivity;

import org.dradenex.coloring.book.R;
import org.dradenex.coloring.book.library.LibraryManager;
import org.dradenex.coloring.book.util.TemplateItem;
import org.dradenex.coloring.book.work.SavedWork;

/**
 * Shows the share image of a work (EXTRA_PAGE) and hands it to the system share chooser.
 */
public class ShareActivity extends BaseActivity {
    private TemplateItem page;
    private File imageFile;
    private ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.share);

        page = (TemplateItem) getIntent().getSerializableExtra(LibraryManager.EXTRA_PAGE);
        imageFile = new File(SavedWork.sharePathOf(page));
        imageView = (ImageView) findViewById(R.id.shareImage);
        loadImage();

        findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareImage();
            }
        });
    }

    private void loadImage() {
        Picasso.with(this).load(imageFile).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).into(imageView);
    }

    private void shareImage() {
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", imageFile);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/png");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, getString(R.string.share)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
