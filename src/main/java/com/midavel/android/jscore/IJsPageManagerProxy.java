package com.midavel.android.jscore;

import com.midavel.android.navigation.Page;

import java.util.Map;

import org.json.JSONObject;

/**
 * The scripts' PageManager: it opens pages, web components, components, widgets and lists for
 * them, and hands each call to its listener.
 */
public interface IJsPageManagerProxy {
	/**
	 * Each method is the native side of one PageManager call.
	 */
	interface Listener {
		void openPage(JSONObject obj);

		void openComponent(String name, JSONObject properties);

		/** Calls success with the widget's script object once it shows, or error with why not. */
		void openWidget(String widgetName, Map properties, IJsFunction success, IJsFunction error);

		void openList(JSONObject obj);

		void openWebComponent(JSONObject obj);

		/** The page of the component the scripts run for; null when none. */
		Page getPage();
	}

	/**
	 * The listener gets each call the scripts make on PageManager.
	 */
	void setListener(Listener listener);
}
