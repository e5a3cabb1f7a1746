// Stand-in for com.facebook.login.widget.LoginButton (Facebook Android SDK): a button that signs the
// user in on this device when clicked (no account server). The token it makes becomes
// AccessToken.getCurrentAccessToken(), and the registered callback gets onSuccess with it.
package com.facebook.login.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginResult;

import java.util.UUID;

public class LoginButton extends Button {

    private static final String LOCAL_USER_ID = "1";

    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public LoginButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(context);
        }
        if (TextUtils.isEmpty(getText())) {
            setText("Log in with Facebook");
        }
        setBackgroundColor(Color.rgb(0x42, 0x67, 0xB2));
        setTextColor(Color.WHITE);
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, padding / 2, padding, padding / 2);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                logIn();
            }
        });
    }

    /** Sign-in here shows no dialog, so the behaviour changes nothing. */
    public void setLoginBehavior(LoginBehavior loginBehavior) {
    }

    /**
     * The callback manager is ignored here: the callback is called straight from the click, not
     * through onActivityResult as in the SDK.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    private void logIn() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        // When a token already exists, a click reports success with it again; the SDK's button
        // then shows log out and signs out instead.
        if (token == null) {
            token = new AccessToken(UUID.randomUUID().toString(), LOCAL_USER_ID);
            AccessToken.setCurrentAccessToken(token);
        }
        if (callback != null) {
            callback.onSuccess(new LoginResult(token));
        }
    }
}
