/* Stand-in for the Apache Cordova Android API: the served 10.1.1 lacks members this project calls, so this holds only the called members, written from the callers. */
package org.apache.cordova;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A native service that page script calls by name.
 */
public class CordovaPlugin {
	public CordovaWebView webView;
	public CordovaInterface cordova;

	public final void privateInitialize(CordovaInterface cordova, CordovaWebView webView) {
		this.cordova = cordova;
		this.webView = webView;
		initialize(cordova, webView);
	}

	/**
	 * Called once, when the plugin is first used.
	 */
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
	}

	public boolean execute(String action, String rawArgs, CallbackContext callbackContext) throws JSONException {
		return execute(action, new JSONArray(rawArgs), callbackContext);
	}

	/**
	 * @return whether the action exists
	 */
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		return false;
	}
}
