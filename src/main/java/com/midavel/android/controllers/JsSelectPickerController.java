package com.midavel.android.controllers;

import android.app.Activity;

/**
 * Would show the native pickers that pages ask for in place of their select lists. No page
 * script in this app asks for one yet.
 */
public class JsSelectPickerController {
	/**
	 * The activity is not kept.
	 */
	public JsSelectPickerController(Activity activity) {
	}
}
