package com.midavel.android.posting_form.richedit.styles;

import android.text.style.URLSpan;

/**
 * A link, the [URL] tag; tapping it opens the address.
 */
public class UrlStyle extends URLSpan implements CloneableStyle {
	public final String url;

	public UrlStyle(String url) {
		super(url);
		// Kept so the copy gets the same address; URLSpan opens it on a tap.
		this.url = url;
	}

	@Override
	public UrlStyle cloneStyle() {
		return new UrlStyle(url);
	}
}
