/*
 * Shows the user's creations on two swipeable tabs, one for local works and one for published
 * works, under a toolbar with an up arrow. initViews wires MyCreationPagerAdapter to the ViewPager
 * and the tabs to the pager, then jumps to the published tab when the TO_PUBLISHED_KEY extra is
 * true. An interstitial is preloaded and requested on create, and the activity is unregistered
 * from the ad manager on destroy.
 */
package org.dradenex.coloring.book.home;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.umeng.analytics.MobclickAgent;

import org.dradenex.coloring.book.R;
import org.dradenex.coloring.book.fragments.MyArtFragment;
import org.dradenex.coloring.book.fragments.PublishedArtFragment;
import me.bestapp.opt.BaseActivity;
import me.bestapp.opt.api.InterstitialManager;

public class MyCreationActivity extends BaseActivity {
    private Toolbar toolbar;

    TabLayout tabLayout;

    ViewPager viewPager;

    private MyCreationPagerAdapter pagerAdapter;

    private void initViews() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.home_mycreation);

        tabLayout = findViewById(R.id.tablayout);

        viewPager = findViewById(R.id.viewpager);
        pagerAdapter = new MyCreationPagerAdapter(this, getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // Tab titles come from getPageTitle, and tapping a tab or swiping keeps the tab and the
        // page in step.
        tabLayout.setupWithViewPager(viewPager);

        boolean isToPublished = getIntent().getBooleanExtra("TO_PUBLISHED_KEY", false);
        if (isToPublished) {
            // Index 1 is the published tab, matching getItem and getPageTitle.
            viewPager.setCurrentItem(1);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myart);
        initViews();

        InterstitialManager.getInstance().preload(this);
        InterstitialManager.getInstance().showInterstitial(this, null);
    }

    @Override
    public void onDestroy() {
        InterstitialManager.getInstance().unregister(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The up arrow closes this screen, and the item still goes on to the base class.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    public class MyCreationPagerAdapter extends FragmentPagerAdapter {
        private Context context;

        public MyCreationPagerAdapter(Context context, FragmentManager fm) {
            super(fm);
            this.context = context;
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return new MyArtFragment();
            } else {
                return new PublishedArtFragment();
            }
        }

        @Override
        public int getCount() {
            // With two pages, positions 0 and 1 are the only ones getItem and getPageTitle
            // receive.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "Local";
                case 1:
                    return "Published";
                default:
                    return "Local";
            }
        }
    }
}
