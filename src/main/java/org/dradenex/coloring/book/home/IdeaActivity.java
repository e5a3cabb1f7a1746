/*
 * The Inspiration screen turns the application's page list into library pages and shows them in a
 * PageGridAdapter grid. For each entry, the category holding entry.first is found and the page is
 * fetched from it, so the grid can hold fewer pages than the list has entries. A tap starts
 * IdeaPictureActivity with the page and with the string form of LibraryManager.getJsonUri for that
 * page.
 */
package org.dradenex.coloring.book.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import me.bestapp.opt.BaseActivity;

import org.dradenex.coloring.book.ColoringApplication;
import org.dradenex.coloring.book.R;
import org.dradenex.coloring.book.library.LibraryManager;
import org.dradenex.coloring.book.util.ArtCollection;
import org.dradenex.coloring.book.util.StringTriple;
import org.dradenex.coloring.book.util.TemplateItem;

/**
 * Inspiration: the library pages that idealist.json names (the launcher's page list); a tap opens
 * the ideas of that page.
 */
public class IdeaActivity extends BaseActivity {
    /**
     * Filled once in onCreate before the adapter is built. The adapter keeps a reference to this
     * same list.
     */
    private List<TemplateItem> pages = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The detail layout is reused here. It supplies the toolbar and recyclerView ids this
        // screen looks up.
        setContentView(R.layout.activity_detial);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.title_inspiration);

        LibraryManager manager = LibraryManager.getInstance();
        for (StringTriple entry : ColoringApplication.getInstance().getPageList()) {
            // idea_image names a page; pages that no category holds are left out.
            ArtCollection category = manager.findCategoryContaining(entry.first);
            if (category != null) {
                // The page is looked up by the owning category's id together with the name from
                // the entry.
                pages.add(category.findItem(category.id, entry.first));
            }
        }

        // An anonymous subclass supplies onPageClick, and attachTo then installs the grid layout
        // and this adapter on the recyclerView.
        new PageGridAdapter(this, pages) {
            @Override
            void onPageClick(TemplateItem page) {
                Intent intent = new Intent(IdeaActivity.this, IdeaPictureActivity.class);
                intent.putExtra(LibraryManager.EXTRA_PAGE, page);
                intent.putExtra(IdeaPictureActivity.ideaUriKey, LibraryManager.getJsonUri(page, IdeaActivity.this).toString());
                startActivity(intent);
            }
        }.attachTo(findViewById(R.id.recyclerView));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
