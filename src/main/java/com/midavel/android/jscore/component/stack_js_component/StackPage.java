package com.midavel.android.jscore.component.stack_js_component;

import android.content.Context;

import com.midavel.android.jscore.component.StackFragment;
import com.midavel.android.navigation.Page;

/**
 * The root page of a stack widget, whose content is the widget's fragment.
 */
public class StackPage<F extends StackFragment> extends Page {
	public StackPage(Context context, F fragment, String navigatorLevel) {
		super(context, fragment, navigatorLevel);
	}

	@SuppressWarnings("unchecked")
	@Override
	public F getFragment() {
		// The cast relies on the constructor taking only an F.
		return (F) super.getFragment();
	}
}
