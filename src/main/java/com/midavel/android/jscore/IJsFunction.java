package com.midavel.android.jscore;

/**
 * A script's function, for native code to call back until it lets it go.
 */
public interface IJsFunction {
	/**
	 * The arguments reach the script function in the order given.
	 */
	void call(Object... args);

	/** Lets the function go; it is not called after this. */
	void destroy();
}
