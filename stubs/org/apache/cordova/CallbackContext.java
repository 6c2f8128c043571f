/* Stand-in for the Apache Cordova Android API: the served 10.1.1 lacks members this project calls, so this holds only the called members, written from the callers. */
package org.apache.cordova;

import org.json.JSONObject;

/**
 * Sends a plugin call's answer back to the page that made it.
 */
public class CallbackContext {
	private final String callbackId;
	private final CordovaWebView webView;

	public CallbackContext(String callbackId, CordovaWebView webView) {
		this.callbackId = callbackId;
		this.webView = webView;
	}

	public void success() {
		sendPluginResult(new PluginResult(PluginResult.Status.OK, ""));
	}

	public void error(String message) {
		sendPluginResult(new PluginResult(PluginResult.Status.ERROR, message));
	}

	/**
	 * Calls cordova.callbackFromNative(callbackId, isSuccess, status, [message]) in the page.
	 */
	public void sendPluginResult(PluginResult result) {
		// Sends every answer; Cordova drops those after a call's final one.
		webView.sendJavascript(String.format("cordova.callbackFromNative(%s,%s,%s,[%s]);",
				JSONObject.quote(callbackId), result.getStatus() == PluginResult.Status.OK,
				result.getStatus().ordinal(), result.getEncodedMessage()));
	}
}
