// Stand-in for com.facebook.GraphResponse (Facebook Android SDK): a graph request's JSON result, or its error.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    private final JSONObject jsonObject;
    private final FacebookRequestError error;

    GraphResponse(JSONObject jsonObject, FacebookRequestError error) {
        this.jsonObject = jsonObject;
        this.error = error;
    }

    /** Null when the request succeeded. */
    public final FacebookRequestError getError() {
        return error;
    }

    public final JSONObject getJSONObject() {
        return jsonObject;
    }
}
