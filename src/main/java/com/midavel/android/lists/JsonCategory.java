package com.midavel.android.lists;

/**
 * A category of a list's items, as the list's data names it.
 */
public class JsonCategory {
	private final String id;
	private final String title;

	public JsonCategory(String id, String title) {
		this.id = id;
		this.title = title;
	}

	/**
	 * Categories are told apart by this id; ListFragment groups items and makes tabs by it.
	 */
	public String id() {
		return id;
	}

	public String title() {
		return title;
	}
}
