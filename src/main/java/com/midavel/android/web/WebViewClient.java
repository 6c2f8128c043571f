package com.midavel.android.web;

import com.midavel.android.plugin.JavascriptEventModule;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the links a page follows inside its web view, and hands the page its data once loaded.
 */
public class WebViewClient extends android.webkit.WebViewClient {
	private final WebViewFragment fragment;

	public WebViewClient(WebViewFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
		return false;
	}

	@Override
	public void onPageFinished(android.webkit.WebView view, String url) {
		String data = fragment.getArguments() != null ? fragment.getArguments().getString("data") : null;
		if (data != null && fragment.cordovaWebView() != null) {
			try {
				JavascriptEventModule.postJsCustomEvent(fragment.cordovaWebView(), new JavascriptEventModule.JsCustomEvent("onPageData", new JSONObject(data)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
