package com.midavel.tools.buttons;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.RippleDrawable;

public class ButtonUtils {
	/**
	 * A background with no colour at rest that ripples in the given colour when pressed, kept
	 * within the view's bounds.
	 */
	public static RippleDrawable createRippleDrawable(int pressedColor) {
		// The white drawable is the mask: only its shape counts and it is never drawn, so the
		// ripple stays in the view's bounds. The null content leaves the background clear at rest.
		return new RippleDrawable(ColorStateList.valueOf(pressedColor), null, new ColorDrawable(Color.WHITE));
	}
}
