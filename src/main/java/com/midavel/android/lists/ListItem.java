/*
 * One row's data in a native list. Category, title, details, icon and the topmost flag are fixed
 * at construction. Section, selection and follow-link arrow can change later through their
 * setters, and ListItemView reads all of them when it updates.
 */
package com.midavel.android.lists;

import android.net.Uri;

import com.googlecode.totallylazy.Option;

/**
 * An item of a native list.
 */
public class ListItem {
	private final JsonCategory category;
	private final String title;
	private final String details;
	private final Option<Uri> iconUri;
	private final boolean topmost;
	/**
	 * With no section, ListItemView shows an empty section title.
	 */
	private Option<ListSection> section = Option.none();
	/**
	 * Taps change this in place, so every view of this object and the fragment's getSelectedItems
	 * see the same state.
	 */
	private boolean selected;
	private boolean showFollowLinkIcon;

	public ListItem(JsonCategory category, String title, String details, Option<Uri> iconUri, boolean topmost) {
		this.category = category;
		this.title = title;
		this.details = details;
		this.iconUri = iconUri;
		this.topmost = topmost;
	}

	public JsonCategory category() {
		return category;
	}

	public String title() {
		return title;
	}

	public String details() {
		return details;
	}

	public Option<Uri> iconUri() {
		return iconUri;
	}

	/** Shown above the sections, first. */
	public boolean isTopmost() {
		return topmost;
	}

	public Option<ListSection> section() {
		return section;
	}

	public void setSection(Option<ListSection> section) {
		this.section = section;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean showFollowLinkIcon() {
		return showFollowLinkIcon;
	}

	public void setShowFollowLinkIcon(boolean showFollowLinkIcon) {
		this.showFollowLinkIcon = showFollowLinkIcon;
	}
}
