package com.midavel.android.posting_form;

/**
 * An emoticon: its picture, an app drawable or a URL, and the text that stands for it.
 */
public class Emoticon {
	public final int drawableId;
	public final String url;
	public final String text;

	public Emoticon(int drawableId, String text) {
		this.drawableId = drawableId;
		// A null url marks a drawable emoticon; the adapter checks url first.
		this.url = null;
		this.text = text;
	}

	public Emoticon(String url, String text) {
		// 0 means no drawable, because the picture comes from the URL.
		this.drawableId = 0;
		this.url = url;
		this.text = text;
	}
}
