/*
 * Passes the parameter's text through unchanged, with an empty default.
 */
package com.midavel.android.app_config;

class StringParameterIoAdapter implements ParameterIoAdapter {
	@Override
	public String read(Parameter parameter) {
		return parameter.value;
	}

	@Override
	public String defaultValue() {
		return "";
	}
}
