/*
 * Keeps the colour it was built with in a public field, and cloneStyle passes that field to the
 * new span so both colour text alike.
 */
package com.midavel.android.posting_form.richedit.styles;

import android.text.style.ForegroundColorSpan;

/**
 * Text in a colour, the [COLOR=#rrggbb] tag.
 */
public class ColorStyle extends ForegroundColorSpan implements CloneableStyle {
	public final int color;

	public ColorStyle(int color) {
		super(color);
		this.color = color;
	}

	@Override
	public ColorStyle cloneStyle() {
		return new ColorStyle(color);
	}
}
