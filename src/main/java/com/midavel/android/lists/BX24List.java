package com.midavel.android.lists;

import rx.Observable;

/**
 * A list of the portal whose items have menus, under an id that its sub-lists share.
 */
public class BX24List extends ListFragment {
	private String listId = "";

	public String getListId() {
		return listId;
	}

	public void setListId(String listId) {
		this.listId = listId;
	}

	/** The items whose menu was asked for; the list must have a BX24ListAdapter. */
	public Observable<ListItem> onItemMenuClick() {
		// The adapter exists only once the view is created, hence the wait. Any other adapter type
		// fails the cast.
		return onViewCreated().flatMap(view -> ((BX24ListAdapter) getListAdapter()).onItemMenuClick());
	}
}
