package com.midavel.android.app_config;

/**
 * A whole number; text that isn't one reads as 0.
 */
class IntegerParameterIoAdapter implements ParameterIoAdapter {
	@Override
	public Integer read(Parameter parameter) {
		try {
			// Trimmed; "12.5" isn't a whole number and reads as 0.
			return Integer.parseInt(parameter.value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	@Override
	public String defaultValue() {
		return "0";
	}
}
