package com.midavel.android.popup_notifications;

import android.app.Activity;

/**
 * Would show the portal's popup notifications over the pages. Nothing in this app sends any yet.
 */
public class PopupNotificationsManager {
	private static PopupNotificationsManager instance;
	private final Activity activity;

	private PopupNotificationsManager(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Synchronized, so two threads can't both create an instance for the same activity.
	 */
	public static synchronized PopupNotificationsManager getInstance(Activity activity) {
		// A call with another activity replaces the instance, so the manager belongs to the
		// activity asked for last.
		if (instance == null || instance.activity != activity) {
			instance = new PopupNotificationsManager(activity);
		}
		return instance;
	}
}
