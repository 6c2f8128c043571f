package com.midavel.android.posting_form.richedit.styles;

/**
 * A span style of the rich edit text that can make a new span with the same settings, since one
 * span object can be set on a text only once.
 */
public interface CloneableStyle {
	/**
	 * Returns a new object each call, never this, with the same settings.
	 */
	CloneableStyle cloneStyle();
}
