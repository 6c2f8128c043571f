/*
 * Creates a Picasso whose downloader runs each image request synchronously on one OkHttp client,
 * built once from the given builder.
 */
package com.midavel.tools.okhttp;

import android.content.Context;
import android.net.Uri;

import com.squareup.picasso.Downloader;
import com.squareup.picasso.Picasso;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class OkUtils {
	/**
	 * A Picasso that loads images through a client made from the builder, so it shares that
	 * builder's certificates, cookies and interceptors.
	 */
	public static Picasso createPicasso(Context context, OkHttpClient.Builder builder) {
		final OkHttpClient client = builder.build();
		return new Picasso.Builder(context).downloader(new Downloader() {
			@Override
			public Response load(Uri uri, int networkPolicy) throws IOException {
				okhttp3.Response response = client.newCall(new Request.Builder().url(uri.toString()).build()).execute();
				// A failed status closes the response to release its connection, then throws with
				// the code and message, such as "404 Not Found".
				if (!response.isSuccessful()) {
					response.close();
					throw new ResponseException(response.code() + " " + response.message(), networkPolicy, response.code());
				}
				// On success the body stream goes to Picasso unread. The cache flag is true when
				// OkHttp served the response from its cache.
				return new Response(response.body().byteStream(), response.cacheResponse() != null, response.body().contentLength());
			}

			@Override
			public void shutdown() {
			}
		}).build();
	}
}
