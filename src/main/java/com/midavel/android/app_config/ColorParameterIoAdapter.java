package com.midavel.android.app_config;

import com.midavel.tools.misc.Colors;

/**
 * A colour such as "#RRGGBB" or "#AARRGGBB", read as its int; text that isn't one reads as black.
 */
class ColorParameterIoAdapter implements ParameterIoAdapter {
	@Override
	public Integer read(Parameter parameter) {
		return Colors.intColor(parameter.value, 0xff000000);
	}

	@Override
	public String defaultValue() {
		return "#000000";
	}
}
