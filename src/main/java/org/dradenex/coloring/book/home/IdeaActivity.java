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

import java.util.ArrayList;
import java.util.List;

import me.bestapp.opt.BaseActivity;

import org.dradenex.coloring.book.ColoringApplication;
import org.dradenex.coloring.book.R;
import org.dradenex.coloring.book.library.LibraryManager;
import org.dradenex.coloring.book.util.ArtCollection;
import org.dradenex.coloring.book.util.DisplayUtils;
import org.dradenex.coloring.book.util.GridSpacingItemDecoration;
import org.dradenex.coloring.book.util.StringTriple;
import org.dradenex.coloring.book.util.TemplateItem;

/**
 * Inspiration: the library pages that idealist.json names (the launcher's page list); a tap opens
 * the ideas of that page.
 */
public class IdeaActivity extends BaseActivity {
    private List<TemplateItem> pages = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detial);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.title_inspiration);

        LibraryManager manager = LibraryManager.getInstance();
        for (StringTriple entry : ColoringApplication.getInstance().getPageList()) {
            // idea_image names a page; pages that no category holds are left out.
            ArtCollection category = manager.findCategoryContaining(entry.first);
            if (category != null) {
                pages.add(category.findItem(category.id, entry.first));
            }
        }

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(2, DisplayUtils.dpToPx(this, 8), true));
        recyclerView.setAdapter(new IdeaPageAdapter());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    class IdeaPageHolder extends RecyclerView.ViewHolder {
        IdeaPageHolder(View itemView) {
            super(itemView);
        }
    }

    class IdeaPageAdapter extends RecyclerView.Adapter<IdeaPageHolder> {
        private int size = DisplayUtils.getScreenWidth(IdeaActivity.this) / 2;

        @Override
        public int getItemCount() {
            return pages.size();
        }

        @Override
        public IdeaPageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new IdeaPageHolder(getLayoutInflater().inflate(R.layout.item_page, parent, false));
        }

        @Override
        public void onBindViewHolder(IdeaPageHolder holder, int position) {
            final TemplateItem page = pages.get(position);
            Picasso.with(IdeaActivity.this).load(page.getTemplateUrl()).resize(size, size).centerInside()
                    .into((ImageView) holder.itemView);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(IdeaActivity.this, IdeaPictureActivity.class);
                    intent.putExtra(LibraryManager.EXTRA_PAGE, page);
                    intent.putExtra(IdeaPictureActivity.ideaUriKey, LibraryManager.getJsonUri(page, IdeaActivity.this).toString());
                    startActivity(intent);
                }
            });
        }
    }
}
