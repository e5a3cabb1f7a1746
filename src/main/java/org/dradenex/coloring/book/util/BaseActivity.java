package org.dradenex.coloring.book.util;

/**
 * Base of the screens that offer a rewarded video.
 */
public class BaseActivity extends me.bestapp.opt.BaseActivity {

    /**
     * Shows a rewarded video when the ad network has one ready and tells whether it did. The ad
     * stand-in never has a rewarded video ready, so this returns false.
     */
    public boolean showVideoAd() {
        return false;
    }

    /**
     * Called when the ad network reports a rewarded video watched to the end; the ad stand-in never
     * does.
     */
    public void onVideoRewarded() {
    }
}
