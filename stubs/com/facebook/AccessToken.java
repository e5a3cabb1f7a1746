// Stand-in for com.facebook.AccessToken (Facebook Android SDK): the signed-in user's token. The current
// token is kept in SharedPreferences, so a sign-in lasts across launches.
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Tokens here carry only a token string and a user id, with no expiry, permissions or application
 * id, unlike the SDK's; a stored token stays current until it is set to null.
 */
public final class AccessToken {

    private static final String PREFS = "com.facebook.AccessTokenManager.SharedPreferences";

    private static AccessToken currentAccessToken;

    private final String token;
    private final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        if (currentAccessToken == null && FacebookSdk.isInitialized()) {
            SharedPreferences prefs = prefs();
            String token = prefs.getString("token", null);
            if (token != null) {
                currentAccessToken = new AccessToken(token, prefs.getString("user_id", null));
            }
        }
        return currentAccessToken;
    }

    /** Null signs out. */
    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
        if (FacebookSdk.isInitialized()) {
            SharedPreferences.Editor editor = prefs().edit().clear();
            if (accessToken != null) {
                editor.putString("token", accessToken.token).putString("user_id", accessToken.userId);
            }
            editor.apply();
        }
    }

    private static SharedPreferences prefs() {
        return FacebookSdk.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
