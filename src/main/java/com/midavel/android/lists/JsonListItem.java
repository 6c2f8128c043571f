package com.midavel.android.lists;

import android.net.Uri;

import com.midavel.tools.Utils;
import com.midavel.tools.json.JsonUtils;
import com.googlecode.totallylazy.Option;

import org.json.JSONObject;

/**
 * An item from {"ID", "NAME", "DETAILS", "IMAGE", "SECTION_ID", "OUTSECTION"}, the links and
 * sub-lists it may name, and the rest of its JSON, which goes back to the page when selected.
 */
public class JsonListItem extends ListItem {
	public final JSONObject json;
	public final Option<String> id;
	public final Option<String> sectionId;

	public JsonListItem(JsonCategory category, JSONObject json) {
		// Missing NAME or DETAILS become "". A missing or empty IMAGE gives no icon. OUTSECTION
		// "yes" or true puts the item above the sections.
		super(category, json.optString("NAME", ""), json.optString("DETAILS", ""),
				JsonUtils.optString(json, "IMAGE").filter(url -> !url.isEmpty()).map(Uri::parse),
				Utils.yesOrTrue(json.optString("OUTSECTION")));
		this.json = json;
		// ID and SECTION_ID are none when the JSON lacks them.
		this.id = JsonUtils.optString(json, "ID");
		this.sectionId = JsonUtils.optString(json, "SECTION_ID");
	}
}
