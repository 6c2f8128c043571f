package com.midavel.android.lists;

import com.midavel.android.AppActivity;
import com.midavel.android.navigation.Navigator;

/**
 * A list that JsonListBuilder made, ready to show on its navigator.
 */
public class JsonList {
	private final AppActivity activity;
	private final ListFragment fragment;
	private final ListPage page;
	private boolean clearNavigationLayer;

	public JsonList(AppActivity activity, ListFragment fragment, ListPage page) {
		this.activity = activity;
		this.fragment = fragment;
		this.page = page;
	}

	public ListFragment fragment() {
		return fragment;
	}

	public ListPage page() {
		return page;
	}

	/** Whether the list replaces the navigator's pages instead of going over them. */
	public void setClearNavigationLayer(boolean clearNavigationLayer) {
		this.clearNavigationLayer = clearNavigationLayer;
	}

	/**
	 * The list opens on the navigator of the page's level.
	 */
	public void show() {
		Navigator navigator = activity.getNavigator(page.getNavigatorLevel());
		if (clearNavigationLayer) {
			// Without clearing, the list goes on top of the pages already there.
			navigator.clear();
		}
		navigator.addPage(page);
	}
}
