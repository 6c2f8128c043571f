/*
 * Wraps an OkHttp client builder and adds interceptors to it. Each method returns the wrapper, so
 * calls chain before build. Basic authorization and the JavaScript-context log are application
 * interceptors. Download progress is a network interceptor that replaces each response body with
 * one that counts bytes as they are read.
 */
package com.midavel.tools.okhttp;

import android.util.Log;

import java.io.IOException;
import java.nio.charset.Charset;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * Adds the project's interceptors to an OkHttp client builder.
 */
public class AdvancedOkHttpClientBuilder {
	private final OkHttpClient.Builder builder;

	public AdvancedOkHttpClientBuilder(OkHttpClient.Builder builder) {
		this.builder = builder;
	}

	/**
	 * Every request carries Basic authorization with these credentials.
	 */
	public AdvancedOkHttpClientBuilder basicAuthorization(String login, String password) {
		// The header value is computed once, in the device's default charset, and is reused for
		// every request.
		final String credentials = Credentials.basic(login, password, Charset.defaultCharset());
		// header() replaces any Authorization header the request already had.
		builder.addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
				.header("Authorization", credentials)
				.build()));
		return this;
	}

	/**
	 * The listener hears how much of each response body has been read.
	 */
	public AdvancedOkHttpClientBuilder downloadProgress(final ProgressListener listener) {
		builder.addNetworkInterceptor(chain -> {
			Response response = chain.proceed(chain.request());
			return response.newBuilder().body(new ProgressResponseBody(response.body(), listener)).build();
		});
		return this;
	}

	/**
	 * Logs each request and its answer under the JavaScript context that made it.
	 */
	public AdvancedOkHttpClientBuilder jsContextDebugger(final String jsContext) {
		builder.addInterceptor(chain -> {
			Request request = chain.request();
			Response response = chain.proceed(request);
			// The line is logged after proceed returns, so it carries the status, as in "[ctx] GET
			// <url> -> 200".
			Log.d("JsContext", String.format("[%s] %s %s -> %s", jsContext, request.method(), request.url(), response.code()));
			return response;
		});
		return this;
	}

	public OkHttpClient.Builder defaultBuilder() {
		return builder;
	}

	public OkHttpClient build() {
		return builder.build();
	}

	private static class ProgressResponseBody extends ResponseBody {
		private final ResponseBody body;
		private final BufferedSource source;

		ProgressResponseBody(final ResponseBody body, final ProgressListener listener) {
			this.body = body;
			// Every read of the body passes through this counter before the caller sees the bytes.
			this.source = Okio.buffer(new ForwardingSource(body.source()) {
				private long bytesRead = 0;

				@Override
				public long read(Buffer sink, long byteCount) throws IOException {
					long read = super.read(sink, byteCount);
					// A read of -1 marks the end. It adds nothing, and the listener hears done
					// with the final count, as in 100, 100, true for a 100-byte body.
					bytesRead += read != -1 ? read : 0;
					listener.update(bytesRead, body.contentLength(), read == -1);
					return read;
				}
			});
		}

		@Override
		public MediaType contentType() {
			return body.contentType();
		}

		@Override
		public long contentLength() {
			return body.contentLength();
		}

		@Override
		public BufferedSource source() {
			return source;
		}
	}
}
