package com.midavel.android.posting_form.richedit.styles;

import android.text.style.ForegroundColorSpan;

/**
 * The coloured text of a user mention, the [USER=id] tag.
 */
public class MentionStyle extends ForegroundColorSpan implements CloneableStyle {
	public final String userId;

	public MentionStyle(String userId, int textColor) {
		super(textColor);
		this.userId = userId;
	}

	@Override
	public MentionStyle cloneStyle() {
		// The copy keeps the user id and this span's text colour.
		return new MentionStyle(userId, getForegroundColor());
	}
}
