// Stand-in for com.facebook.CallbackManager (Facebook Android SDK). Sign-in here finishes inside the
// app, so no activity result belongs to it: onActivityResult handles nothing and returns false.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
