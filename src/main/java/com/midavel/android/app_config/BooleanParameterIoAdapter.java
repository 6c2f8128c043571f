package com.midavel.android.app_config;

/**
 * "true" and "yes" in any case are true; anything else is false.
 */
class BooleanParameterIoAdapter implements ParameterIoAdapter {
	@Override
	public Boolean read(Parameter parameter) {
		// The default "false" reads as false.
		return com.midavel.tools.Utils.yesOrTrue(parameter.value);
	}

	@Override
	public String defaultValue() {
		return "false";
	}
}
