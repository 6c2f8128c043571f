package com.midavel.android.navigation;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.midavel.android.AppActivity;

/**
 * The search field under a page's header.
 */
public class SearchBar {
	private View view;

	public SearchBar(AppActivity activity, View view) {
		this.view = view;
	}

	/**
	 * Takes the header's background; each bar needs its own copy of the drawable.
	 */
	public void setBackground(Context context, Drawable background) {
		if (view != null) {
			view.setBackground(background.getConstantState() != null ? background.getConstantState().newDrawable(context.getResources()) : background);
		}
	}

	public void destroy() {
		view = null;
	}
}
