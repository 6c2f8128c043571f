package com.midavel.android.jscore;

/**
 * A script's function, for native code to call back.
 */
public interface IJsFunction {
	void call(Object... args);
}
