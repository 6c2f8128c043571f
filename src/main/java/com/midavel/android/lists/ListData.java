package com.midavel.android.lists;

import com.googlecode.totallylazy.Option;

import java.util.List;

/**
 * What a list's data gives: the items and the footer. Where a file list's uploads go is handed in
 * too, but no list uploads, so it is not kept.
 */
public class ListData {
	public final List<ListItem> items;
	public final Option<String> footer;

	/**
	 * A footer of none lets the settings' footer show.
	 */
	public ListData(List<ListItem> items, Option<String> footer, Option<String> storageId, Option<String> folderId, boolean allowUpload) {
		this.items = items;
		this.footer = footer;
	}
}
