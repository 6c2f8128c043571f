package com.midavel.android.web;

import android.graphics.Bitmap;
import android.webkit.WebResourceResponse;

import com.midavel.android.plugin.JavascriptEventModule;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * Keeps the links a page follows inside its web view, hands the page its data once loaded, and
 * tells when the page loads itself again.
 */
public class WebViewClient extends android.webkit.WebViewClient {
	private final WebViewFragment fragment;
	/**
	 * Subscribers only get reloads that happen after they subscribe.
	 */
	private final PublishSubject<String> pageReload = PublishSubject.create();
	private String loadedUrl;

	public WebViewClient(WebViewFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
		// false keeps every link in this web view; none goes to another app.
		return false;
	}

	/** The URL of a page that starts loading again after it had loaded. */
	public Observable<String> onPageReload() {
		return pageReload;
	}

	@Override
	public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
		// loadedUrl is set only once a load finishes, so a URL's first load is never a reload.
		if (url.equals(loadedUrl)) {
			pageReload.onNext(url);
		}
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, String url) {
		// Runs off the UI thread; null lets the web view load the request itself.
		return fragment.bundleFile(url);
	}

	@Override
	public void onPageFinished(android.webkit.WebView view, String url) {
		// Set first, so a reload is spotted even when the data can't be sent.
		loadedUrl = url;
		// The "data" argument is sent again after every finished load, not only the first.
		String data = fragment.getArguments() != null ? fragment.getArguments().getString("data") : null;
		if (data != null && fragment.cordovaWebView() != null) {
			try {
				JavascriptEventModule.postJsCustomEvent(fragment.cordovaWebView(), new JavascriptEventModule.JsCustomEvent("onPageData", new JSONObject(data)));
			} catch (JSONException e) {
				// Data that isn't a JSON object is not sent; the page stays loaded without it.
				e.printStackTrace();
			}
		}
	}
}
