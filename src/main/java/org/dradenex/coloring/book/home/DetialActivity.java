/*
 * Looks up the category named by the EXTRA_BOOK_NAME extra, titles the toolbar with it, and lists
 * its pages in a grid. Tapping a page builds a fresh TemplateItem with a new work id and opens
 * EditActivity with that copy, so the library's own item is not changed.
 */
package org.dradenex.coloring.book.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import me.bestapp.opt.BaseActivity;

import org.dradenex.coloring.book.R;
import org.dradenex.coloring.book.library.LibraryManager;
import org.dradenex.coloring.book.util.ArtCollection;
import org.dradenex.coloring.book.util.TemplateItem;

/**
 * The pages of one category (EXTRA_BOOK_NAME) in a grid; a tap starts a new work of the page.
 */
public class DetialActivity extends BaseActivity {
    private ArtCollection category;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detial);
        // The category is used right away for the title and the grid, so the extra must name one
        // that LibraryManager knows.
        category = LibraryManager.getInstance().findCategoryById(getIntent().getStringExtra(LibraryManager.EXTRA_BOOK_NAME));
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(category.title);

        new PageGridAdapter(this, category.items) {
            @Override
            void onPageClick(TemplateItem page) {
                // A copy rather than the page itself, so the work id set below stays off the
                // shared library item.
                TemplateItem work = new TemplateItem();
                work.fileName = page.fileName;
                work.name = page.name;
                work.category = page.category;
                work.templatePath = page.templatePath;
                // Saved works are named v3<id>_<page>, which restoreRecentWorks looks for.
                work.workId = "v3" + System.currentTimeMillis();
                Intent intent = new Intent(DetialActivity.this, EditActivity.class);
                intent.putExtra(LibraryManager.EXTRA_PAGE, work);
                startActivity(intent);
            }
        }.attachTo(findViewById(R.id.recyclerView));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up finishes this screen rather than navigating to a parent, so the user returns to
            // whichever screen opened it; the call still falls through to super.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
