package com.midavel.android.plugin;

import android.content.Context;

import com.midavel.android.Utils;
import com.midavel.android.events.Herald;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;

/**
 * Events between the app and its pages. Events posted to events reach the native parts, and
 * custom events among them reach every web page.
 */
public class JavascriptEventModule extends PluginModule {
	public static final Herald events = new Herald();

	/** An event for page script: app.onCustomEvent(name, data) is called in the page. */
	public static class JsCustomEvent {
		public final String name;
		public final JSONObject data;

		public JsCustomEvent(String name) {
			this(name, new JSONObject());
		}

		public JsCustomEvent(String name, JSONObject data) {
			this.name = name;
			this.data = data;
		}
	}

	protected JavascriptEventModule(CordovaPlugin plugin) {
		super(plugin);
	}

	public static void postJsCustomEvent(CordovaWebView webView, JsCustomEvent event) {
		Utils.executeJsFunction(webView, "app.onCustomEvent", event.name, event.data);
	}

	/**
	 * Tells the pages that a button with this event was tapped; a button without an event tells
	 * nothing.
	 */
	public static void postButtonClickEvent(Context context, String eventName) {
		if (eventName != null && !eventName.isEmpty()) {
			events.post(new JsCustomEvent(eventName));
		}
	}
}
