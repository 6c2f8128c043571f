package com.midavel.android.lists;

import com.googlecode.totallylazy.Option;

import java.util.List;

/**
 * What a list's data gives: the items, the footer, and for file lists where uploads go.
 */
public class ListData {
	public final List<ListItem> items;
	public final Option<String> footer;
	public final Option<String> storageId;
	public final Option<String> folderId;
	public final boolean allowUpload;

	public ListData(List<ListItem> items, Option<String> footer, Option<String> storageId, Option<String> folderId, boolean allowUpload) {
		this.items = items;
		this.footer = footer;
		this.storageId = storageId;
		this.folderId = folderId;
		this.allowUpload = allowUpload;
	}
}
