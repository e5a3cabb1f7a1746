package org.dradenex.coloring.book.util;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * All requests share this one client and its 30-second connect timeout.
 */
public class HttpUtil {
	private static final OkHttpClient client = new OkHttpClient();
	static {
		client.setConnectTimeout(30, TimeUnit.SECONDS);
	}

	public static void get(String url, Callback responseCallback) {
		// If building the request throws, the callback hears of it as a failure, with no request.
		try {
			Request request = new Request.Builder().url(url).get().build();
			client.newCall(request).enqueue(responseCallback);
		} catch (Exception e) {
			responseCallback.onFailure(null, new IOException(e));
		}
	}
}
