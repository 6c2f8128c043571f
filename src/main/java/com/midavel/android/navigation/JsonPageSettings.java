package com.midavel.android.navigation;

import org.json.JSONObject;

/**
 * Settings a link gives the page it opens: {"title", "description"}.
 */
public class JsonPageSettings {
	public static void apply(Page page, JSONObject settings) {
		if (settings.has("title")) {
			page.setTitle(settings.optString("title"));
			page.showTitle();
		}
		if (settings.has("description")) {
			page.setDescription(settings.optString("description"));
		}
	}
}
