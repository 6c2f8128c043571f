package com.midavel.android;

import com.midavel.android.plugin.JavascriptEventModule;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands pushes that reach the running app to the pages, as the custom event "onPush" with
 * {message, launchedApp}.
 */
public class PushNotifications {
	/**
	 * @param launchedApp whether the push brought the app up, rather than reaching it while it ran
	 */
	public static void put(JSONObject message, boolean launchedApp) {
		try {
			JavascriptEventModule.events.post(new JavascriptEventModule.JsCustomEvent("onPush",
					new JSONObject().put("message", message).put("launchedApp", launchedApp)));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
