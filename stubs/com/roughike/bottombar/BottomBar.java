/* Stand-in for the BottomBar tab library, which no registry here serves: only the members this project calls, written from its callers. */
package com.roughike.bottombar;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * A row of tabs at the bottom of the screen.
 */
public class BottomBar extends LinearLayout {
	public BottomBar(Context context) {
		super(context);
	}

	/**
	 * The tab with this view id, or null.
	 */
	public BottomBarTab getTabWithId(int tabId) {
		return findViewById(tabId);
	}
}
