// Stand-in for com.facebook.GraphRequest (Facebook Android SDK). No network: requests are answered by
// GraphStore, a store of the user's photo posts on this device. Supported: upload a photo to
// "<user>/photos" (answers {"id", "post_id"}), read posts with "/?ids=a,b&fields=link,full_picture"
// (answers one object keyed by each id), delete a post by id (answers {"success": true}).
// A missing or signed-out token, an unknown id or an unsupported path comes back as the response's error.
package com.facebook;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class GraphRequest {

    /** Told the response on the main thread. */
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private static final int GET = 0;
    private static final int POST = 1;
    private static final int DELETE = 2;

    private final AccessToken accessToken;
    private final String graphPath;
    private final int method;
    private final Callback callback;
    private Bitmap picture;
    private String caption;

    private GraphRequest(AccessToken accessToken, String graphPath, int method, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.method = method;
        this.callback = callback;
    }

    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
        return new GraphRequest(accessToken, graphPath, GET, callback);
    }

    public static GraphRequest newDeleteObjectRequest(AccessToken accessToken, String id, Callback callback) {
        return new GraphRequest(accessToken, id, DELETE, callback);
    }

    /** Posts image with caption to graphPath, e.g. "me/photos"; params are not used here. */
    public static GraphRequest newUploadPhotoRequest(AccessToken accessToken, String graphPath, Bitmap image,
                                                     String caption, Bundle params, Callback callback) {
        GraphRequest request = new GraphRequest(accessToken, graphPath, POST, callback);
        request.picture = image;
        request.caption = caption;
        return request;
    }

    /** Runs the request on the main looper and then hands the response to the callback. */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphResponse response = execute();
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        });
    }

    private GraphResponse execute() {
        if (accessToken == null) {
            return failure("An active access token must be used to query information about the current user.");
        }
        AccessToken current = AccessToken.getCurrentAccessToken();
        if (current == null || !current.getToken().equals(accessToken.getToken())) {
            return failure("Error validating access token: The session is invalid because the user logged out.");
        }
        try {
            GraphStore store = new GraphStore(FacebookSdk.getApplicationContext());
            JSONObject result;
            if (method == POST) {
                result = store.uploadPhoto(graphPath, accessToken.getUserId(), picture, caption);
            } else if (method == DELETE) {
                result = store.delete(graphPath);
            } else {
                result = store.read(graphPath);
            }
            return new GraphResponse(result, null);
        } catch (Exception e) {
            return failure(e.getMessage());
        }
    }

    private static GraphResponse failure(String message) {
        return new GraphResponse(null, new FacebookRequestError(message));
    }
}
