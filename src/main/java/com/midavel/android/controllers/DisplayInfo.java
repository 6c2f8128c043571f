package com.midavel.android.controllers;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * The screen's size and density. The soft keyboard's state is told to it, but nothing reads it,
 * so it is not kept.
 */
public class DisplayInfo {
	private final Activity activity;

	public DisplayInfo(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Read on each call rather than kept, so the values follow configuration changes.
	 */
	private DisplayMetrics metrics() {
		return activity.getResources().getDisplayMetrics();
	}

	public int getHeight() {
		return metrics().heightPixels;
	}

	/** Pixels per density-independent pixel. */
	public float getScaleFactor() {
		// The dpi divided by 160. A 320 dpi screen gives 2.0, so 48dp is 96 pixels.
		return metrics().density;
	}

	public int getStatusBarHeight() {
		int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		// 0 when the platform has no such dimension.
		return id != 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
	}

	public boolean isOrientationLandscape() {
		return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	public void setKeyboardHeight(int keyboardHeight) {
	}

	public void setKeyboardOn(boolean keyboardOn) {
	}
}
