package com.midavel.android.posting_form.richedit.styles;

import android.text.style.TypefaceSpan;

/**
 * Text in a named font family, the [FONT=name] tag.
 */
public class FontNameStyle extends TypefaceSpan implements CloneableStyle {
	public final String name;

	public FontNameStyle(String name) {
		super(name);
		// The family name as given; the copy passes it to TypefaceSpan again.
		this.name = name;
	}

	@Override
	public FontNameStyle cloneStyle() {
		return new FontNameStyle(name);
	}
}
