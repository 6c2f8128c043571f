package com.midavel.android.lists;

import com.midavel.android.AppActivity;
import com.midavel.android.navigation.Page;

/**
 * A page whose content is a native list.
 */
public class ListPage extends Page {
	public ListPage(AppActivity activity, ListFragment fragment, String navigatorLevel) {
		super(activity, fragment, navigatorLevel);
	}

	/**
	 * The page is only built with a ListFragment, so the narrowed return type holds.
	 */
	@Override
	public ListFragment getFragment() {
		return (ListFragment) super.getFragment();
	}
}
