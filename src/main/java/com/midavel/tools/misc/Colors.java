package com.midavel.tools.misc;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;

public class Colors {
	/**
	 * The colour a string such as "#RRGGBB" names, or the fallback when it is missing, empty or
	 * not a colour.
	 */
	public static int intColor(String color, int fallback) {
		if (color == null || color.isEmpty()) {
			return fallback;
		}
		try {
			// parseColor accepts "#RRGGBB", "#AARRGGBB" and a few colour names.
			return Color.parseColor(color);
		} catch (IllegalArgumentException e) {
			return fallback;
		}
	}

	/**
	 * A background in the normal colour that turns to the pressed colour while pressed.
	 */
	public static StateListDrawable createStatesDrawable(int normalColor, int pressedColor) {
		StateListDrawable drawable = new StateListDrawable();
		// The first matching state wins, so pressed must be added before the empty catch-all
		// state.
		drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(pressedColor));
		drawable.addState(new int[]{}, new ColorDrawable(normalColor));
		return drawable;
	}
}
