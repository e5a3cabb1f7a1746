package org.dradenex.coloring.book.home;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import me.bestapp.opt.BaseActivity;

import org.dradenex.coloring.book.R;

/**
 * Inspiration: the idea pages.
 */
public class IdeaActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detial);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(R.string.title_inspiration);
    }
}
