package com.midavel.tools.permissions;

import android.app.Activity;
import android.support.v4.app.ActivityCompat;

import rx.subjects.PublishSubject;

/**
 * Asks for runtime permissions. The activity passes the answer to a request code in
 * requestCodes on to getOnPermissionGranted: true when every permission asked for was granted.
 */
public class RuntimePermissionHelper {
	public static final int[] requestCodes = {201};

	/**
	 * There is one shared instance, and each getInstance call replaces its activity. Requests go
	 * to whichever activity was passed last.
	 */
	private static final RuntimePermissionHelper INSTANCE = new RuntimePermissionHelper();

	/**
	 * A PublishSubject emits only to current subscribers, so subscribe before the answer arrives.
	 */
	private final PublishSubject<Boolean> onPermissionGranted = PublishSubject.create();
	private Activity activity;

	public static RuntimePermissionHelper getInstance(Activity activity) {
		INSTANCE.activity = activity;
		return INSTANCE;
	}

	public void requestPermissions(String[] permissions, int requestCode) {
		ActivityCompat.requestPermissions(activity, permissions, requestCode);
	}

	public PublishSubject<Boolean> getOnPermissionGranted() {
		return onPermissionGranted;
	}
}
