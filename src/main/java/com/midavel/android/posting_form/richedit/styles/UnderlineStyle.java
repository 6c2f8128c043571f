/*
 * Has no settings, so each cloneStyle call returns a fresh underline span.
 */
package com.midavel.android.posting_form.richedit.styles;

import android.text.style.UnderlineSpan;

/**
 * Underlined text, the [U] tag.
 */
public class UnderlineStyle extends UnderlineSpan implements CloneableStyle {
	@Override
	public UnderlineStyle cloneStyle() {
		return new UnderlineStyle();
	}
}
