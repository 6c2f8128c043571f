package com.midavel.android.navigation;

import com.midavel.android.app.tabs.PageModel;

import org.json.JSONObject;

/**
 * Settings a link gives the page it opens: {"title", "description"}.
 */
public class JsonPageSettings {
	/** The header of a page a script opens; an empty title or description is left out. */
	public static void apply(Page page, PageModel model) {
		if (!model.title.isEmpty()) {
			page.setTitle(model.title);
			page.showTitle();
		}
		if (!model.description.isEmpty()) {
			page.setDescription(model.description);
		}
	}

	public static void apply(Page page, JSONObject settings) {
		// A present key sets the text even when it is empty, unlike the PageModel overload.
		if (settings.has("title")) {
			page.setTitle(settings.optString("title"));
			page.showTitle();
		}
		if (settings.has("description")) {
			page.setDescription(settings.optString("description"));
		}
	}
}
