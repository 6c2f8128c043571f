/* Stand-in for the BottomBar tab library, which no registry here serves: only the members this project calls, written from its callers. */
package com.roughike.bottombar;

import android.content.Context;
import android.widget.TextView;

/**
 * One tab of a BottomBar; its text shows the badge count.
 */
public class BottomBarTab extends TextView {
	public BottomBarTab(Context context) {
		super(context);
	}

	/**
	 * A count of zero or less hides the badge.
	 */
	public void setBadgeCount(int count) {
		// Here the count replaces the tab's text; the library draws a separate badge and keeps the
		// title.
		setText(count > 0 ? String.valueOf(count) : "");
	}
}
