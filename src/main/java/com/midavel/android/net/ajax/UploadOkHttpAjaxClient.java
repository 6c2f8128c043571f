/*
 * Adds upload progress to a script's request by copying the parent's finished request onto a
 * builder that counts the body bytes as they are written.
 */
package com.midavel.android.net.ajax;

import com.midavel.android.jscore.modules.ajax.XHRInterceptor;
import com.midavel.tools.okhttp.ProgressRequestBuilder;

import okhttp3.Request;

/**
 * A script's request that reports how much of its body has been sent.
 */
public class UploadOkHttpAjaxClient extends OkHttpAjaxClient {
	public UploadOkHttpAjaxClient(XHRInterceptor interceptor, String debuggerName) {
		super(interceptor, debuggerName);
	}

	@Override
	protected Request.Builder request(String data, boolean prepareData) {
		Request plain = super.request(data, prepareData).build();
		ProgressRequestBuilder request = new ProgressRequestBuilder();
		request.uploadProgress((written, total, done) -> progress(UPLOAD, written, total));
		// URL, headers, method and body come from the parent's request, so interception and the
		// Content-Type choice stay the same.
		request.url(plain.url()).headers(plain.headers()).method(plain.method(), plain.body());
		return request;
	}
}
