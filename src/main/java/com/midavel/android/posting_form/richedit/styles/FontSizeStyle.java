package com.midavel.android.posting_form.richedit.styles;

import android.text.style.AbsoluteSizeSpan;

/**
 * Text of a size in dp, the [SIZE=12pt] tag.
 */
public class FontSizeStyle extends AbsoluteSizeSpan implements CloneableStyle {
	public final int size;

	public FontSizeStyle(int size) {
		// true makes the size dip: 12 draws as 12 dp at any density.
		super(size, true);
		this.size = size;
	}

	@Override
	public FontSizeStyle cloneStyle() {
		return new FontSizeStyle(size);
	}
}
