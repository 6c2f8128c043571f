package com.midavel.android.plugin;

import android.content.Context;

import com.midavel.android.Utils;
import com.midavel.android.buttons.BadgeButtonUpdated;
import com.midavel.android.events.Herald;
import com.midavel.android.navigation.NavigationLayer;
import com.midavel.android.navigation.Navigator;
import com.midavel.android.navigation.Page;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Events between the app and its pages. Events posted to events reach the native parts, and
 * custom events among them reach every web page.
 */
public class JavascriptEventModule extends PluginModule {
	/**
	 * One bus for the whole process: anything posted here reaches every subscriber, whatever page
	 * or web view posted it.
	 */
	public static final Herald events = new Herald();

	/** An event for page script: app.onCustomEvent(name, data) is called in the page. */
	public static class JsCustomEvent {
		public final String name;
		public final JSONObject data;

		public JsCustomEvent(String name) {
			// An event without data still hands the page an empty object, never null.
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

	/**
	 * Sets the counter of the buttons, tabs and informers with the badge code: [badgeCode, value].
	 */
	@JsAPI(version = 3)
	public void setBadge(JSONArray args) throws JSONException {
		String badgeCode = args.getString(0);
		int value = args.getInt(1);
		events.post(new BadgeButtonUpdated(badgeCode, value));
		// Besides the posted event, every page of every layer of the current navigator is told the
		// new count directly.
		Navigator navigator = associatedNavigator();
		for (int i = 0; i < navigator.getLayersCount(); i++) {
			for (NavigationLayer layer : navigator.getLayer(i)) {
				for (Page page : layer.pages()) {
					page.onBadgeButtonUpdated(badgeCode, value);
				}
			}
		}
	}

	public static void postJsCustomEvent(CordovaWebView webView, JsCustomEvent event) {
		// This reaches only the given web view; to reach every page, post the event to events
		// instead.
		Utils.executeJsFunction(webView, "app.onCustomEvent", event.name, event.data);
	}

	/**
	 * Tells the pages that a button with this event was tapped; a button without an event tells
	 * nothing.
	 */
	public static void postButtonClickEvent(Context context, String eventName) {
		// Both null and "" mean the button has no event, so nothing is posted.
		if (eventName != null && !eventName.isEmpty()) {
			events.post(new JsCustomEvent(eventName));
		}
	}
}
