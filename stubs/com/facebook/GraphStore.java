// Part of the com.facebook sign-in stand-in (no counterpart in the SDK): the user's photo posts, kept on
// this device in the app's files dir: posts.json (post id -> id, link, full_picture, message,
// created_time) and one PNG a photo.
package com.facebook;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * No Graph API call is ever made: posts and photos live only in this app's files dir, so they go
 * with the app's data and no other device or account sees them.
 */
class GraphStore {

    private final File dir;
    private final File file;
    private final JSONObject data;

    GraphStore(Context context) throws IOException, JSONException {
        dir = new File(context.getFilesDir(), "facebook_graph");
        file = new File(dir, "posts.json");
        if (file.exists()) {
            data = new JSONObject(readFile(file));
        } else {
            data = new JSONObject().put("next_id", 1).put("posts", new JSONObject());
        }
    }

    /** graphPath "<user>/photos": stores the picture as a new post. */
    JSONObject uploadPhoto(String graphPath, String userId, Bitmap picture, String caption)
            throws IOException, JSONException {
        // Only the path's ending is checked, and the post is always filed under the token's user
        // id whatever node the path names, unlike the Graph API, which posts to the node in the
        // path.
        if (!trimSlashes(graphPath).endsWith("photos")) {
            throw new FacebookException("(#100) Unsupported post request: " + graphPath);
        }
        if (picture == null) {
            throw new FacebookException("(#324) Requires upload file");
        }
        long photoId = data.getLong("next_id");
        String postId = userId + "_" + photoId;
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("Can't create " + dir);
        }
        File image = new File(dir, photoId + ".png");
        OutputStream out = new FileOutputStream(image);
        try {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        String url = "file://" + image.getAbsolutePath();
        JSONObject post = new JSONObject()
                .put("id", postId)
                .put("photo_id", String.valueOf(photoId))
                .put("link", url)
                .put("full_picture", url)
                .put("message", caption == null ? "" : caption)
                .put("created_time", System.currentTimeMillis());
        data.getJSONObject("posts").put(postId, post);
        data.put("next_id", photoId + 1);
        save();
        return new JSONObject().put("id", String.valueOf(photoId)).put("post_id", postId);
    }

    /** graphPath "/?ids=a,b&fields=f1,f2": one object keyed by each id; an unknown id fails the request. */
    JSONObject read(String graphPath) throws JSONException, UnsupportedEncodingException {
        Map<String, String> query = parseQuery(graphPath);
        String ids = query.get("ids");
        if (TextUtils.isEmpty(ids)) {
            throw new FacebookException("(#100) Unsupported get request: " + graphPath);
        }
        String fields = query.get("fields");
        JSONObject posts = data.getJSONObject("posts");
        JSONObject result = new JSONObject();
        for (String id : ids.split(",")) {
            JSONObject post = posts.optJSONObject(id);
            if (post == null) {
                throw new FacebookException("(#803) Some of the aliases you requested do not exist: " + id);
            }
            JSONObject answer = new JSONObject().put("id", id);
            for (String field : TextUtils.isEmpty(fields) ? new String[]{"message", "created_time"} : fields.split(",")) {
                if (post.has(field)) {
                    answer.put(field, post.get(field));
                }
            }
            result.put(id, answer);
        }
        return result;
    }

    /** graphPath "<post id>": removes the post and its picture. */
    JSONObject delete(String graphPath) throws IOException, JSONException {
        String id = trimSlashes(graphPath);
        JSONObject posts = data.getJSONObject("posts");
        JSONObject post = posts.optJSONObject(id);
        if (post == null) {
            throw new FacebookException("(#100) Object with ID '" + id + "' does not exist");
        }
        posts.remove(id);
        save();
        new File(dir, post.getString("photo_id") + ".png").delete();
        return new JSONObject().put("success", true);
    }

    private void save() throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(data.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    private static String readFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    private static Map<String, String> parseQuery(String graphPath) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<>();
        int start = graphPath.indexOf('?');
        if (start < 0 || !trimSlashes(graphPath.substring(0, start)).isEmpty()) {
            return query;
        }
        for (String pair : graphPath.substring(start + 1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static String trimSlashes(String path) {
        String trimmed = path == null ? "" : path.trim();
        while (trimmed.startsWith("/")) {
            trimmed = trimmed.substring(1);
        }
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed;
    }
}
