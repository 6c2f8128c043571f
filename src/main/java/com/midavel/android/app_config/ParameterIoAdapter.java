package com.midavel.android.app_config;

/**
 * Reads a parameter's text as the value a field holds.
 */
interface ParameterIoAdapter {
	/**
	 * Turns the text into the value the field holds, boxed for primitive fields.
	 */
	Object read(Parameter parameter);

	/** The text a field gets when no source gives it a value. */
	String defaultValue();
}
