package com.midavel.android.jscore.modules.ajax;

import android.content.Context;

import com.midavel.android.helpers.UrlRecognizer;

import okhttp3.Request;

/**
 * Makes a script's request into the portal's: a path is taken as being on the portal, and the
 * request says it comes from a script.
 */
public class XHRInterceptor {
	public XHRInterceptor(Context context) {
	}

	/**
	 * Only the URL and the header are set here; the caller adds the method and body.
	 */
	public Request.Builder intercept(String method, String url) {
		return new Request.Builder()
				.url(UrlRecognizer.getFinalURL(url))
				.header("X-Requested-With", "XMLHttpRequest");
	}
}
