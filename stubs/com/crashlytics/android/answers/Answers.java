/*
 * Stand-in for the usage-report service, which no registry serves and which this machine can't
 * reach: events go to the log.
 */
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
	private static final Answers INSTANCE = new Answers();

	public static Answers getInstance() {
		return INSTANCE;
	}

	public void logCustom(CustomEvent event) {
		Log.i("Answers", event.toString());
	}
}
