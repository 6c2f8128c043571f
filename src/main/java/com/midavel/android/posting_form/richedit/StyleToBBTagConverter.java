package com.midavel.android.posting_form.richedit;

import com.midavel.android.posting_form.bbcode.BBTagSpec;
import com.midavel.android.posting_form.richedit.styles.CloneableStyle;

/**
 * Writes the opening or the closing BB tag for a style span of the rich edit text.
 */
public interface StyleToBBTagConverter<Style extends CloneableStyle> {
	/**
	 * YES writes the opening tag, NO the closing one.
	 */
	enum IsOpen {
		YES,
		NO
	}

	String convert(Style style, IsOpen isOpen, BBTagSpec spec);
}
