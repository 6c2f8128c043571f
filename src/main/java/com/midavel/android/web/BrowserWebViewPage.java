package com.midavel.android.web;

import android.content.Context;

import com.midavel.android.navigation.BXFragment;
import com.midavel.android.navigation.Page;

/**
 * A page whose content is a web fragment.
 */
public class BrowserWebViewPage<F extends BXFragment> extends Page {
	public BrowserWebViewPage(Context context, F fragment, String navigatorLevel) {
		// Adds nothing to Page; the type parameter only fixes the fragment's class.
		super(context, fragment, navigatorLevel);
	}
}
