package com.midavel.android;

import com.midavel.android.plugin.JavascriptEventModule;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaWebView;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands pushes that reach the running app to the pages, as the custom event "onPush" with
 * {message, launchedApp}. While no page is up, the pushes wait for the first page that comes.
 */
public class PushNotifications {
	private static final List<JavascriptEventModule.JsCustomEvent> untaken = new ArrayList<>();
	/**
	 * The number of pages up; pushes are held only while it is 0.
	 */
	private static int pages;

	/**
	 * @param launchedApp whether the push brought the app up, rather than reaching it while it ran
	 */
	public static void put(JSONObject message, boolean launchedApp) {
		JavascriptEventModule.JsCustomEvent push;
		try {
			push = new JavascriptEventModule.JsCustomEvent("onPush",
					new JSONObject().put("message", message).put("launchedApp", launchedApp));
		} catch (JSONException e) {
			// Rethrown unchecked so callers don't have to handle JSONException.
			throw new IllegalArgumentException(e);
		}
		// The check and the add share the lock with onPageUp, so a push can't slip in after the
		// list is drained.
		synchronized (untaken) {
			if (pages == 0) {
				untaken.add(push);
				return;
			}
		}
		JavascriptEventModule.events.post(push);
	}

	/** A page gets the events from now on; the first one takes the pushes that wait. */
	public static void onPageUp(CordovaWebView page) {
		List<JavascriptEventModule.JsCustomEvent> pushes;
		synchronized (untaken) {
			pages++;
			// Copied and cleared under the lock and delivered outside it; only this page receives
			// the waiting pushes.
			pushes = new ArrayList<>(untaken);
			untaken.clear();
		}
		for (JavascriptEventModule.JsCustomEvent push : pushes) {
			JavascriptEventModule.postJsCustomEvent(page, push);
		}
	}

	public static void onPageDown() {
		synchronized (untaken) {
			pages--;
		}
	}
}
