package com.midavel.android.app_config;

import android.graphics.Color;

import com.midavel.tools.misc.Colors;

/**
 * A colour such as "#RRGGBB" or "#AARRGGBB", read as its int; text that isn't one reads as black.
 */
class ColorParameterIoAdapter implements ParameterIoAdapter {
	@Override
	public Integer read(Parameter parameter) {
		// Any text that isn't a colour gives black.
		return Colors.intColor(parameter.value, Color.BLACK);
	}

	@Override
	public String defaultValue() {
		// Matches the fallback, so an unset colour and a bad one both read as black.
		return "#000000";
	}
}
