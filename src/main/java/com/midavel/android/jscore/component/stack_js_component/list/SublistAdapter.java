package com.midavel.android.jscore.component.stack_js_component.list;

import android.app.Activity;

/**
 * The items of a carousel row, side by side; taps on them go to the list the row is in.
 */
public class SublistAdapter extends JSListAdapter<ListItem> {
	/**
	 * This adds nothing to JSListAdapter; its type marks a carousel's own adapter.
	 */
	public SublistAdapter(Activity activity) {
		super(activity);
	}
}
