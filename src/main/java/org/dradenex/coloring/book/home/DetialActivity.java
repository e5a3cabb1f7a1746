package org.dradenex.coloring.book.home;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import me.bestapp.opt.BaseActivity;

import org.dradenex.coloring.book.R;
import org.dradenex.coloring.book.library.LibraryManager;
import org.dradenex.coloring.book.util.ArtCollection;
import org.dradenex.coloring.book.util.DisplayUtils;
import org.dradenex.coloring.book.util.GridSpacingItemDecoration;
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
        category = LibraryManager.getInstance().findCategoryById(getIntent().getStringExtra(LibraryManager.EXTRA_BOOK_NAME));
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(category.title);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(2, DisplayUtils.dpToPx(this, 8), true));
        recyclerView.setAdapter(new PageAdapter());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    class PageHolder extends RecyclerView.ViewHolder {
        PageHolder(View itemView) {
            super(itemView);
        }
    }

    class PageAdapter extends RecyclerView.Adapter<PageHolder> {
        private int size = DisplayUtils.getScreenWidth(DetialActivity.this) / 2;

        @Override
        public int getItemCount() {
            return category.size();
        }

        @Override
        public PageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new PageHolder(getLayoutInflater().inflate(R.layout.item_page, parent, false));
        }

        @Override
        public void onBindViewHolder(PageHolder holder, int position) {
            final TemplateItem page = category.get(position);
            Picasso.with(DetialActivity.this).load(page.getTemplateUrl()).resize(size, size).centerInside()
                    .into((ImageView) holder.itemView);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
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
            });
        }
    }
}
