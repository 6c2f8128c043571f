package com.midavel.android.lists;

import android.content.Context;

/**
 * The people a post can mention.
 */
public class MentionListAdapter extends UserListAdapter {
	/**
	 * Adds nothing to UserListAdapter, so mentions show round pictures too.
	 */
	public MentionListAdapter(Context context, ListSettings listSettings) {
		super(context, listSettings);
	}
}
