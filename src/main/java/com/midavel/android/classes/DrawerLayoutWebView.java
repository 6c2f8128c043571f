package com.midavel.android.classes;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;

/**
 * The app's root layout: the pages, with the left and right web drawers over them.
 */
public class DrawerLayoutWebView extends DrawerLayout {
	public DrawerLayoutWebView(Context context) {
		super(context);
	}

	/**
	 * Used when the layout is inflated from XML; it passes the declared attributes on.
	 */
	public DrawerLayoutWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
