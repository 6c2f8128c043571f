/*
 * Reads a recipient's id, name and optional bubble text color from its list JSON, and keeps its
 * category and that JSON as given.
 */
package com.midavel.android.posting_form;

import com.midavel.android.Utils;
import com.midavel.tools.json.JsonUtils;
import com.googlecode.totallylazy.Option;

import org.json.JSONObject;

/**
 * A recipient of a post, from the JSON of its category's list: {"ID", "NAME",
 * "bubble_text_color"}.
 */
public class Recipient {
	public final String id;
	public final String name;
	public final Option<Integer> bubbleTextColor;
	private final String category;
	private final JSONObject originalJson;

	public Recipient(String category, JSONObject json) {
		this.category = category;
		this.originalJson = json;
		// Upper-case keys win, lower-case ones are the fallback, and an empty string is used when
		// both are missing.
		this.id = json.optString("ID", json.optString("id", ""));
		this.name = json.optString("NAME", json.optString("name", ""));
		this.bubbleTextColor = JsonUtils.optString(json, "bubble_text_color").flatMap(Utils::parseColor);
	}

	public String category() {
		return category;
	}

	public JSONObject originalJson() {
		return originalJson;
	}
}
