package com.midavel.android.jscore;

import rx.Observable;

/**
 * A native view that a script opens by name and drives through its script object.
 */
public interface IJsWidget {
	/** The settings a script opens a widget with. */
	class Settings {
		/**
		 * Stays empty when the script's settings give no title.
		 */
		public String title = "";
	}

	/** The class the script's settings are read into. */
	Class getSettingsModel();

	/** Emits once the widget shows, and the script may drive it. */
	Observable<?> onReady();

	/** The name scripts know the widget's object by. */
	String getDefaultObjectName();

	/**
	 * JsComponent calls this when its context ends.
	 */
	void destroy();
}
