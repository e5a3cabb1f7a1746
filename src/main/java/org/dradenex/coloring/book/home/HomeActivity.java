/*
 * The home screen is a vertical list of every category LibraryManager holds, each row showing a
 * cover and a title, plus buttons that open My Creation, Inspiration and More. The adapter asks
 * the LibraryManager singleton for the count and for each category at bind time, so rows reflect
 * the manager's state at the moment they are bound. Tapping a row starts DetialActivity with the
 * category's name under EXTRA_BOOK_NAME.
 */
package org.dradenex.coloring.book.home;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import me.bestapp.opt.BaseActivity;

import org.dradenex.coloring.book.R;
import org.dradenex.coloring.book.library.LibraryManager;
import org.dradenex.coloring.book.util.ArtCollection;
import org.dradenex.coloring.book.util.DisplayUtils;

/**
 * The categories with their covers; a tap opens the category. Buttons lead to My Creation,
 * Inspiration and More.
 */
public class HomeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(R.string.app_name);

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        // A LinearLayoutManager with its default orientation stacks the category covers one per
        // row.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new CategoryAdapter());

        findViewById(R.id.myCreationButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(HomeActivity.this, MyCreationActivity.class));
            }
        });
        findViewById(R.id.inspirationButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(HomeActivity.this, IdeaActivity.class));
            }
        });
        findViewById(R.id.moreButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(HomeActivity.this, MoreActivity.class));
            }
        });
    }

    /**
     * Holds the cover and title views found once per inflated row, so binding does not repeat
     * findViewById.
     */
    class CategoryHolder extends RecyclerView.ViewHolder {
        ImageView cover;
        TextView title;

        CategoryHolder(View itemView) {
            super(itemView);
            cover = itemView.findViewById(R.id.coverImage);
            title = itemView.findViewById(R.id.titleText);
        }
    }

    class CategoryAdapter extends RecyclerView.Adapter<CategoryHolder> {
        // The size the launcher preloads: 90% of the screen width at 946:1150.
        private int width = (int) (DisplayUtils.getScreenWidth(HomeActivity.this) * 0.9);
        /**
         * Height keeps the 946:1150 ratio of width. On a 1080 px screen, width is (int) (1080 *
         * 0.9) = 972 and height is 972 * 1150 / 946 = 1181. Multiplying before the integer
         * division keeps the ratio from being truncated to 1.
         */
        private int height = width * 1150 / 946;

        @Override
        public int getItemCount() {
            // The count comes from the manager on every call; the adapter keeps no copy of the
            // categories.
            return LibraryManager.getInstance().getCategoryCount();
        }

        @Override
        public CategoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.item_category, parent, false);
            return new CategoryHolder(view);
        }

        @Override
        public void onBindViewHolder(CategoryHolder holder, int position) {
            final ArtCollection category = LibraryManager.getInstance().getCategory(position);
            holder.title.setText(category.title);
            String imageUri = category.coverPath != null ? "file://" + category.coverPath : ArtCollection.getImageUri(category.name);
            // centerCrop fills the width x height box, onlyScaleDown leaves smaller images at
            // their own size, and RGB_565 uses half the bytes per pixel of ARGB_8888 and has no
            // alpha.
            Picasso.with(HomeActivity.this)
                    .load(imageUri)
                    .resize(width, height)
                    .centerCrop()
                    .onlyScaleDown()
                    .config(Bitmap.Config.RGB_565)
                    .into(holder.cover);
            // The listener is replaced on every bind, so a recycled row opens the category it now
            // shows, held in the final local.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(HomeActivity.this, DetialActivity.class);
                    intent.putExtra(LibraryManager.EXTRA_BOOK_NAME, category.name);
                    startActivity(intent);
                }
            });
        }
    }
}
