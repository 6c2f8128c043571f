/*
 * Builds Firebase options from an app id and a sender id, and checks that such an id is present.
 */
package com.midavel.push;

import com.google.firebase.FirebaseOptions;

public class FirebaseUtils {
	public static FirebaseOptions getFirebaseOptions(String appId, String senderId) {
		return new FirebaseOptions.Builder()
				.setApplicationId(appId)
				.setGcmSenderId(senderId)
				.build();
	}

	/**
	 * An id from the Firebase project: not blank.
	 */
	public static boolean isFirebaseDataValid(String value) {
		// An id of only whitespace, such as "  ", fails because trim leaves nothing.
		return value != null && !value.trim().isEmpty();
	}
}
