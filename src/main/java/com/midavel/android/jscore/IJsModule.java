package com.midavel.android.jscore;

/**
 * A part of the scripts' world: it adds its objects to a context, and lets them go when the
 * context ends.
 */
public interface IJsModule {
	/**
	 * Called after the context's base properties are added.
	 */
	void initModule(JsBaseContext context);

	/**
	 * Called as the context ends, before its modules are cleared.
	 */
	void destroyModule();
}
