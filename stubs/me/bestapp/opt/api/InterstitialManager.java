// Stand-in for me.bestapp.opt.api.InterstitialManager (ad SDK): no ad is shown. showInterstitial reports,
// on the main looper, what a network with an ad ready would: onLoaded, onOpened, then onClosed.
// unregister drops reports still pending for that activity.
package me.bestapp.opt.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public class InterstitialManager {

    private static InterstitialManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized InterstitialManager getInstance() {
        if (instance == null) {
            instance = new InterstitialManager();
        }
        return instance;
    }

    /** Nothing to set up: there is no ad network. */
    public void init(Activity activity) {
    }

    /** Nothing to restart: no ad is ever held back or shown. */
    public void refreshHideTime() {
    }

    /** Nothing to load: the stand-in always has its ad "ready". */
    public void preload(Activity activity) {
    }

    public void showInterstitial(Activity activity, final AdEventListener listener) {
        if (listener == null) {
            return;
        }
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                listener.onLoaded();
                listener.onOpened();
                listener.onClosed();
            }
        }, activity, SystemClock.uptimeMillis());
    }

    public void unregister(Activity activity) {
        handler.removeCallbacksAndMessages(activity);
    }
}
