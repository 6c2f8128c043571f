/*
 * Sends a script's request with OkHttp and reports the outcome through the base class's progress
 * and completion streams. open and setRequestHeader fill the method, URL and headers that send
 * reads. send builds a new client with download progress mapped to DOWNLOAD events, then builds
 * the request from the interceptor's builder plus the stored headers and enqueues it. The answer
 * or failure arrives through complete. abort cancels the call kept from the last send.
 */
package com.midavel.android.net.ajax;

import com.midavel.android.jscore.modules.ajax.XHRInterceptor;
import com.midavel.android.net.NetUtils;
import com.midavel.tools.okhttp.AdvancedOkHttpClientBuilder;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * A script's request through the app's HTTP client, logged under the script's context.
 */
public class OkHttpAjaxClient extends BaseAjaxClient {
	private Call call;

	public OkHttpAjaxClient(XHRInterceptor interceptor, String debuggerName) {
		super(interceptor, debuggerName);
	}

	/**
	 * A client is built on each call, so its progress callback and debugger name belong to this
	 * one request.
	 */
	protected OkHttpClient client() {
		return new AdvancedOkHttpClientBuilder(NetUtils.getOkHttpClientBuilder())
				.downloadProgress((read, total, done) -> progress(DOWNLOAD, read, total))
				.jsContextDebugger(debuggerName)
				.build();
	}

	protected RequestBody body(String data, boolean prepareData) {
		// An explicit Content-Type header wins; otherwise form data gets the urlencoded type and
		// anything else plain text, both UTF-8.
		String type = headers.containsKey("Content-Type") ? headers.get("Content-Type")
				: prepareData ? "application/x-www-form-urlencoded; charset=utf-8" : "text/plain; charset=utf-8";
		return RequestBody.create(MediaType.parse(type), data);
	}

	protected Request.Builder request(String data, boolean prepareData) {
		Request.Builder request = interceptor.intercept(method, url);
		for (Map.Entry<String, String> header : headers.entrySet()) {
			request.header(header.getKey(), header.getValue());
		}
		// GET and HEAD get no body, since OkHttp rejects a body for them; every other method gets
		// one, even when data is empty.
		boolean hasBody = !method.equals("GET") && !method.equals("HEAD");
		return request.method(method, hasBody ? body(data, prepareData) : null);
	}

	@Override
	public void send(String data, boolean prepareData) {
		try {
			call = client().newCall(request(data, prepareData).build());
		} catch (IllegalArgumentException e) {
			complete(0, null, e);
			return;
		}
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				complete(0, null, e);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// The response is closed once its body is read, whatever the status code; a
				// missing body gives empty text.
				try (Response answer = response) {
					complete(answer.code(), answer.body() != null ? answer.body().string() : "", null);
				}
			}
		});
	}

	@Override
	public void abort() {
		if (call != null) {
			call.cancel();
		}
	}

	@Override
	public void destroy() {
		abort();
	}
}
