package com.midavel.android;

import android.app.Application;
import android.content.Context;

import com.squareup.leakcanary.RefWatcher;

/**
 * The application. Leak watching is off in this build: the watcher it hands out does nothing.
 */
public class App extends Application {
	public static RefWatcher getRefWatcher(Context context) {
		return RefWatcher.DISABLED;
	}
}
