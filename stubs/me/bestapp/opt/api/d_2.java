// Stand-in for me.bestapp.opt.api.d_2 (ad SDK, name kept as called): the exit ad. No ad is shown;
// a(activity, listener) reports, on the main looper, what a network with an ad ready would: the ad is
// shown (a), then closed (b). b(activity) drops reports still pending for that activity.
package me.bestapp.opt.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public class d_2 {

    private static d_2 instance;

    private final Handler handler = new Handler(Looper.getMainLooper());

    /** getInstance */
    public static synchronized d_2 a() {
        if (instance == null) {
            instance = new d_2();
        }
        return instance;
    }

    /** Shows the exit ad. */
    public void a(Activity activity, final a_2 listener) {
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                listener.a();
                listener.b();
            }
        }, activity, SystemClock.uptimeMillis());
    }

    /** Unregisters the activity. */
    public void b(Activity activity) {
        handler.removeCallbacksAndMessages(activity);
    }
}
