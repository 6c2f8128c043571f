package com.midavel.tools.view;

import android.view.View;
import android.view.ViewGroup;

public class ViewUtils {
	/**
	 * Moves the view into the container, out of any parent it had, and makes it visible.
	 */
	public static void show(View view, ViewGroup container) {
		// A view that still has a parent can't be added elsewhere; addView would throw.
		if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		container.addView(view);
		view.setVisibility(View.VISIBLE);
	}
}
