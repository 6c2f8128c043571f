package com.midavel.android.posting_form.richedit.styles;

import android.text.style.QuoteSpan;

/**
 * A quoted block, the [QUOTE] tag.
 */
public class QuoteStyle extends QuoteSpan implements CloneableStyle {
	@Override
	public QuoteStyle cloneStyle() {
		// A QuoteSpan with default settings; nothing to carry over.
		return new QuoteStyle();
	}
}
