/*
 * A ListSection read from {"ID", "NAME"} plus the id of the category it belongs to; a missing ID
 * or NAME becomes an empty string.
 */
package com.midavel.android.lists;

import org.json.JSONObject;

/**
 * A section of a category, from {"ID", "NAME"}.
 */
public class JsonListSection extends ListSection {
	private final String categoryId;
	private final String id;

	public JsonListSection(String categoryId, JSONObject json) {
		super(json.optString("NAME", ""));
		this.categoryId = categoryId;
		this.id = json.optString("ID", "");
	}

	public String getCategoryId() {
		return categoryId;
	}

	public String getId() {
		return id;
	}
}
