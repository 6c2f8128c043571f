package com.midavel.android.posting_form.richedit;

import android.text.Spanned;

import com.midavel.android.text.TextRange;
import com.googlecode.totallylazy.Callable1;

/**
 * The range of a text that a span covers. Ranges are equal only with the same span object.
 */
public class SpanRange extends TextRange {
	public final Object span;

	public SpanRange(int start, int end, Object span) {
		super(start, end);
		this.span = span;
	}

	/**
	 * Gives the range of a span of the text.
	 */
	public static Callable1<Object, SpanRange> fromSpan(Spanned text) {
		// A span not set on the text gives -1 for both ends.
		return span -> new SpanRange(text.getSpanStart(span), text.getSpanEnd(span), span);
	}

	@Override
	public boolean equals(Object other) {
		// The class check in super.equals comes first, so the cast only meets a SpanRange; spans
		// compare by reference.
		return super.equals(other) && ((SpanRange) other).span == span;
	}

	@Override
	public int hashCode() {
		// Identity hash, to agree with the reference test in equals.
		return 31 * super.hashCode() + System.identityHashCode(span);
	}
}
