package com.midavel.android.lists;

/**
 * A section of a list, shown as a header over its first item.
 */
public class ListSection {
	/**
	 * Shown as the header text, and used by SectionIndexer as the section's name.
	 */
	private final String title;

	public ListSection(String title) {
		this.title = title;
	}

	public String title() {
		return title;
	}
}
