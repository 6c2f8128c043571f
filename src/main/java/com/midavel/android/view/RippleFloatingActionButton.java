package com.midavel.android.view;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;

/**
 * The floating action button of a stack widget's page; a tap ripples, as the design library's
 * buttons do.
 */
public class RippleFloatingActionButton extends FloatingActionButton {
	public RippleFloatingActionButton(Context context) {
		// Only a code constructor, so layouts can't inflate this button.
		super(context);
	}
}
