package com.midavel.android.posting_form.richedit.styles;

import android.text.style.BackgroundColorSpan;

/**
 * A background colour, set with MentionStyle on user mentions.
 */
public class BackgroundColorStyle extends BackgroundColorSpan implements CloneableStyle {
	public BackgroundColorStyle(int color) {
		super(color);
	}

	@Override
	public BackgroundColorStyle cloneStyle() {
		// The copy takes the colour read back from this span.
		return new BackgroundColorStyle(getBackgroundColor());
	}
}
