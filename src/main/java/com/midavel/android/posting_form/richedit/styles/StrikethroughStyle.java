/*
 * Has no settings of its own, so each clone is just a new strikethrough span.
 */
package com.midavel.android.posting_form.richedit.styles;

import android.text.style.StrikethroughSpan;

/**
 * Struck-through text, the [S] tag.
 */
public class StrikethroughStyle extends StrikethroughSpan implements CloneableStyle {
	@Override
	public StrikethroughStyle cloneStyle() {
		return new StrikethroughStyle();
	}
}
