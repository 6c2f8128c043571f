/*
 * Holds no settings, so cloneStyle only has to build a new italic span, because the typeface style
 * is fixed at construction.
 */
package com.midavel.android.posting_form.richedit.styles;

import android.graphics.Typeface;
import android.text.style.StyleSpan;

/**
 * Italic text, the [I] tag.
 */
public class ItalicStyle extends StyleSpan implements CloneableStyle {
	public ItalicStyle() {
		super(Typeface.ITALIC);
	}

	@Override
	public ItalicStyle cloneStyle() {
		return new ItalicStyle();
	}
}
