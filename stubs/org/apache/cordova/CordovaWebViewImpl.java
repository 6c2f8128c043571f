/* Stand-in for the Apache Cordova Android API: the served 10.1.1 lacks members this project calls, so this holds only the called members, written from the callers. */
package org.apache.cordova;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * Joins an Android WebView to the plugins: page script calls
 * _cordovaNative.exec(service, action, callbackId, argumentsJson), and answers come back through
 * sendJavascript.
 */
public class CordovaWebViewImpl implements CordovaWebView {
	private final WebView view;
	private final PluginManager pluginManager;

	public CordovaWebViewImpl(WebView view, CordovaInterface cordova) {
		this.view = view;
		this.pluginManager = new PluginManager(this, cordova, Config.getPluginEntries());
		view.getSettings().setJavaScriptEnabled(true);
		view.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void exec(String service, String action, String callbackId, String arguments) {
				pluginManager.exec(service, action, callbackId, arguments);
			}
		}, "_cordovaNative");
	}

	@Override
	public void sendJavascript(String statement) {
		view.post(() -> view.evaluateJavascript(statement, null));
	}

	@Override
	public String getUrl() {
		return view.getUrl();
	}
}
