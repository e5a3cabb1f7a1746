// Stand-in for com.facebook.login.LoginBehavior (Facebook Android SDK): how sign-in is shown. The
// stand-in signs in on the device without any dialog, whatever is chosen.
package com.facebook.login;

public enum LoginBehavior {
    WEB_VIEW_ONLY
}
