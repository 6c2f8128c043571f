package com.midavel.android.web;

/**
 * Keeps the links a page follows inside its web view.
 */
public class WebViewClient extends android.webkit.WebViewClient {
	@Override
	public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
		return false;
	}
}
