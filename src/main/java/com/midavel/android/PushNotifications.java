package com.midavel.android;

import org.json.JSONObject;

import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * Pushes that reach the running app, for the pages to read.
 */
public class PushNotifications {
	public static class Push {
		public final JSONObject message;
		/** Whether the push brought the app up, rather than reaching it while it ran. */
		public final boolean launchedApp;

		Push(JSONObject message, boolean launchedApp) {
			this.message = message;
			this.launchedApp = launchedApp;
		}
	}

	private static final PublishSubject<Push> pushes = PublishSubject.create();

	public static void put(JSONObject message, boolean launchedApp) {
		pushes.onNext(new Push(message, launchedApp));
	}

	public static Observable<Push> pushes() {
		return pushes;
	}
}
