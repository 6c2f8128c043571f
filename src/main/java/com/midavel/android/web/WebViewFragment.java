package com.midavel.android.web;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;

import com.midavel.android.PushNotifications;
import com.midavel.android.context.SliderContext;
import com.midavel.android.navigation.BXFragment;
import com.midavel.android.navigation.PageFragment;
import com.midavel.android.navigation.PageFragmentView;
import com.midavel.android.plugin.JavascriptEventModule;

import java.io.File;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;

import rx.Observable;
import rx.subjects.BehaviorSubject;

/**
 * A web page that can call the app's plugins. It loads its "url" argument, and gets the custom
 * events the app posts.
 */
public class WebViewFragment extends BXFragment {
	/**
	 * A BehaviorSubject, so a subscriber that arrives after the view was made still gets the
	 * latest client at once.
	 */
	private final BehaviorSubject<WebViewClient> webClientCreated = BehaviorSubject.create();
	private WebView webView;
	private CordovaWebView cordovaWebView;
	protected File bundleDir;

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

	/**
	 * Reuses the Bundle already set, so each setter adds its key and keeps the others.
	 */
	private void argument(String key, String value) {
		Bundle arguments = getArguments() != null ? getArguments() : new Bundle();
		arguments.putString(key, value);
		setArguments(arguments);
	}

	/** The page's web client, each time its view is made. */
	public Observable<WebViewClient> onWebClientCreated() {
		return webClientCreated;
	}

	/** The folder the page's files are unpacked in; a BundleWebViewFragment takes them from it. */
	public void setBundleDir(File bundleDir) {
		this.bundleDir = bundleDir;
	}

	/**
	 * The page's own file for a request, or null to take it from the network, as a plain web
	 * page does for every file.
	 */
	protected WebResourceResponse bundleFile(String url) {
		return null;
	}

	/** Loads the URL in place of the page's current one, in the page's view if it has one. */
	public void updateUrl(String url) {
		setInitialUrl(url);
		if (getActivity() != null) {
			// The web view is only touched on the main thread, and it is checked there because the
			// view can go away between posting and running.
			getActivity().runOnUiThread(() -> {
				if (webView != null) {
					webView.loadUrl(url);
				}
			});
		}
	}

	/** Shows the progress view of the page the fragment is in. */
	public void showProgress() {
		setProgressVisibility(View.VISIBLE);
	}

	public void hideProgress() {
		setProgressVisibility(View.GONE);
	}

	/**
	 * Posted to the progress view, so this can be called from any thread; it does nothing when the
	 * parent has no PageFragmentView.
	 */
	private void setProgressVisibility(int visibility) {
		Fragment page = getParentFragment();
		if (page != null && page.getView() instanceof PageFragmentView) {
			View progress = ((PageFragmentView) page.getView()).progressView();
			progress.post(() -> progress.setVisibility(visibility));
		}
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
		// The host activity must be a SliderContext, or the cast below throws ClassCastException.
		webView = new WebView(getActivity());
		WebViewClient client = new WebViewClient(this);
		webView.setWebViewClient(client);
		// Emitted before any load, so subscribers can set up the client before the first page
		// starts.
		webClientCreated.onNext(client);
		cordovaWebView = new CordovaWebViewImpl(webView, ((SliderContext) getActivity()).cordovaInterface());
		// Keyed by this fragment and removed in onDestroyView, so one subscription exists per
		// view.
		JavascriptEventModule.events.subscribe(this, JavascriptEventModule.JsCustomEvent.class,
				event -> JavascriptEventModule.postJsCustomEvent(cordovaWebView, event));
		// Only a page's own web view counts, and onDestroyView checks the same condition, so each
		// onPageUp has one onPageDown.
		if (getParentFragment() instanceof PageFragment) {
			PushNotifications.onPageUp(cordovaWebView);
		}
		String url = getArguments() != null ? getArguments().getString("url") : null;
		// Loading starts only after the client and the Cordova view are in place.
		if (url != null) {
			webView.loadUrl(url);
		}
		return webView;
	}

	@Override
	public void onDestroyView() {
		// Runs before the web view is destroyed, so no event reaches a dead view.
		JavascriptEventModule.events.unsubscribe(this);
		if (getParentFragment() instanceof PageFragment) {
			PushNotifications.onPageDown();
		}
		webView.destroy();
		// The fields are cleared so webView() and cordovaWebView() return null until the next view
		// is made.
		webView = null;
		cordovaWebView = null;
		super.onDestroyView();
	}
}
