// Stand-in for com.umeng.onlineconfig.OnlineConfigAgent (Umeng online config): a remote config service.
// Nothing is configured here, so every parameter is null.
package com.umeng.onlineconfig;

import android.content.Context;

public class OnlineConfigAgent {

    private static OnlineConfigAgent instance;

    public static synchronized OnlineConfigAgent getInstance() {
        if (instance == null) {
            instance = new OnlineConfigAgent();
        }
        return instance;
    }

    public String getConfigParams(Context context, String key) {
        return null;
    }
}
