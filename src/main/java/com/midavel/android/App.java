package com.midavel.android;

import android.app.Application;
import android.content.Context;

import com.midavel.android.jscore.JsEngineFactory;
import com.midavel.android.jscore.component.JsComponentManager;
import com.squareup.leakcanary.RefWatcher;

/**
 * The application. Leak watching is off in this build: the watcher it hands out does nothing.
 */
public class App extends Application {
	/** Makes the scripts' contexts. */
	public static JsEngineFactory jsEngineFactory = new JsEngineFactory();
	/**
	 * Per instance, unlike the engine factory, so it is reached through the Application object.
	 */
	private final JsComponentManager jsComponentManager = new JsComponentManager();

	public JsComponentManager getJsComponentManager() {
		return jsComponentManager;
	}

	/**
	 * The context is ignored; every caller gets the same watcher.
	 */
	public static RefWatcher getRefWatcher(Context context) {
		return RefWatcher.DISABLED;
	}
}
