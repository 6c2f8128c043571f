package com.midavel.android.web;

import android.content.Context;

/**
 * A page's web view.
 */
public class WebView extends android.webkit.WebView {
	public WebView(Context context) {
		super(context);
	}

	/**
	 * The page is shown again: its timers and scripts go on.
	 */
	public void onActive() {
		onResume();
		// onResume wakes this view; resumeTimers restarts the timers of every web view in the
		// process.
		resumeTimers();
	}
}
