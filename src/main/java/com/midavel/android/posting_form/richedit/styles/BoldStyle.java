/*
 * Holds no settings, so cloneStyle simply builds a new bold span instead of copying fields.
 */
package com.midavel.android.posting_form.richedit.styles;

import android.graphics.Typeface;
import android.text.style.StyleSpan;

/**
 * Bold text, the [B] tag.
 */
public class BoldStyle extends StyleSpan implements CloneableStyle {
	public BoldStyle() {
		super(Typeface.BOLD);
	}

	@Override
	public BoldStyle cloneStyle() {
		return new BoldStyle();
	}
}
