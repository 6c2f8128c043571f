package com.midavel.android.posting_form.richedit;

import com.midavel.android.posting_form.richedit.styles.CloneableStyle;
import com.midavel.android.text.TextRange;

/**
 * The range of a text that one style covers. Ranges are equal only with the same style object.
 */
public class StyleRange extends TextRange {
	public final CloneableStyle style;

	public StyleRange(int start, int end, CloneableStyle style) {
		super(start, end);
		this.style = style;
	}

	@Override
	public boolean equals(Object other) {
		// The class check in super.equals guards the cast; styles compare by reference.
		return super.equals(other) && ((StyleRange) other).style == style;
	}

	@Override
	public int hashCode() {
		// Identity hash, matching the reference test in equals.
		return 31 * super.hashCode() + System.identityHashCode(style);
	}
}
