package com.midavel.android.web;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.midavel.android.context.SliderContext;
import com.midavel.android.navigation.BXFragment;
import com.midavel.android.plugin.JavascriptEventModule;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;

/**
 * A web page that can call the app's plugins. It loads its "url" argument, and gets the custom
 * events the app posts.
 */
public class WebViewFragment extends BXFragment {
	private WebView webView;
	private CordovaWebView cordovaWebView;

	public void setInitialUrl(String url) {
		argument("url", url);
	}

	/** The name that page calls and events know the page by. */
	public void setPageId(String pageId) {
		argument("pageId", pageId);
	}

	/** Data for the page: once it has loaded, it gets the custom event "onPageData" with it. */
	public void setData(String data) {
		argument("data", data);
	}

	private void argument(String key, String value) {
		Bundle arguments = getArguments() != null ? getArguments() : new Bundle();
		arguments.putString(key, value);
		setArguments(arguments);
	}

	/** Null while the page has no view. */
	public WebView webView() {
		return webView;
	}

	/** Null while the page has no view. */
	public CordovaWebView cordovaWebView() {
		return cordovaWebView;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		webView = new WebView(getActivity());
		webView.setWebViewClient(new WebViewClient(this));
		cordovaWebView = new CordovaWebViewImpl(webView, ((SliderContext) getActivity()).cordovaInterface());
		JavascriptEventModule.events.subscribe(this, JavascriptEventModule.JsCustomEvent.class,
				event -> JavascriptEventModule.postJsCustomEvent(cordovaWebView, event));
		String url = getArguments() != null ? getArguments().getString("url") : null;
		if (url != null) {
			webView.loadUrl(url);
		}
		return webView;
	}

	@Override
	public void onDestroyView() {
		JavascriptEventModule.events.unsubscribe(this);
		webView.destroy();
		webView = null;
		cordovaWebView = null;
		super.onDestroyView();
	}
}
