package com.midavel.android.web;

import android.app.Activity;

import org.apache.cordova.CordovaInterfaceImpl;

/**
 * What the app's activity gives the Cordova plugins.
 */
public class CustomCordovaInterface extends CordovaInterfaceImpl {
	public CustomCordovaInterface(Activity activity) {
		// Behaves as CordovaInterfaceImpl for the given activity.
		super(activity);
	}
}
