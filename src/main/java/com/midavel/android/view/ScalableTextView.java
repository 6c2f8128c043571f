package com.midavel.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text view whose text shrinks to fit its width.
 */
public class ScalableTextView extends TextView {
	public ScalableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Uniform auto-size with the platform's default limits and step.
		setAutoSizeTextTypeWithDefaults(AUTO_SIZE_TEXT_TYPE_UNIFORM);
	}
}
