package com.midavel.android.app.tabs;

import org.json.JSONObject;

/**
 * A page that a script opens: its URL, its id, its header, and whether it closes the modal layer
 * it is opened from.
 */
public class PageModel {
	public final String url;
	public final String page_id;
	public final String title;
	public final String description;
	public final boolean closeModal;

	/** From {"url", "page_id", "title", "description", "closeModal"}. */
	public PageModel(JSONObject json) {
		// Every missing key reads as empty text or false.
		url = json.optString("url", "");
		page_id = json.optString("page_id", "");
		title = json.optString("title", "");
		description = json.optString("description", "");
		closeModal = json.optBoolean("closeModal", false);
	}

	/**
	 * The header's title icon: an image URL, or a letter avatar made from the text on a
	 * background colour.
	 */
	public static class PageTitleParams {
		/**
		 * All start empty, so unset parts are "" rather than null.
		 */
		public String text = "";
		public String imageUrl = "";
		public String imageColor = "";
		public boolean useLetterImage = false;
	}
}
