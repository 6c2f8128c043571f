/* Stand-in for the Apache Cordova Android API: the served 10.1.1 lacks members this project calls, so this holds only the called members, written from the callers. */
package org.apache.cordova;

/**
 * A web view whose pages can call plugins and be sent script.
 */
public interface CordovaWebView {
	/**
	 * Runs the script in the current page, on the UI thread.
	 */
	void sendJavascript(String statement);

	String getUrl();
}
