package com.midavel.android.posting_form.richedit.styles;

import android.graphics.Color;
import android.text.style.BackgroundColorSpan;

/**
 * The light grey background of a code block, the [CODE] tag.
 */
public class CodeStyle extends BackgroundColorSpan implements CloneableStyle {
	public CodeStyle() {
		// Always light grey, so a copy needs no colour passed in.
		super(Color.LTGRAY);
	}

	@Override
	public CodeStyle cloneStyle() {
		return new CodeStyle();
	}
}
