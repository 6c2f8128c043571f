package com.midavel.android.posting_form.richedit.styles;

import android.text.style.TypefaceSpan;

/**
 * The monospace font of a code block, set with CodeStyle for the [CODE] tag.
 */
public class MonospaceStyle extends TypefaceSpan implements CloneableStyle {
	public MonospaceStyle() {
		// The platform's generic monospace family name.
		super("monospace");
	}

	@Override
	public MonospaceStyle cloneStyle() {
		return new MonospaceStyle();
	}
}
