package com.midavel.android.app_config;

/**
 * A decimal number; text that isn't one reads as 0.
 */
class FloatParameterIoAdapter implements ParameterIoAdapter {
	@Override
	public Float read(Parameter parameter) {
		try {
			// Trimmed, so " 1.5 " reads as 1.5.
			return Float.parseFloat(parameter.value.trim());
		} catch (NumberFormatException e) {
			return 0f;
		}
	}

	@Override
	public String defaultValue() {
		return "0";
	}
}
