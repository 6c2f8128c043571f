/*
 * A ProgressBar that both constructors switch to indeterminate mode; setColor tints the spinner
 * with one colour for every state through a single-colour ColorStateList.
 */
package com.midavel.tools.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A spinning progress indicator whose colour can be set.
 */
public class BitrixProgressBar extends ProgressBar {
	public BitrixProgressBar(Context context) {
		this(context, null);
	}

	public BitrixProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setIndeterminate(true);
	}

	public void setColor(int color) {
		setIndeterminateTintList(ColorStateList.valueOf(color));
	}
}
