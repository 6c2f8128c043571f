package com.midavel.android.posting_form.bbcode;

/**
 * Makes the spans that show a parsed BB tag in the rich edit text.
 */
public interface BBTagSpanFactory {
	/**
	 * The element type is left open; a tag may give any number of spans.
	 */
	Iterable<?> createSpans(BBTag tag);
}
