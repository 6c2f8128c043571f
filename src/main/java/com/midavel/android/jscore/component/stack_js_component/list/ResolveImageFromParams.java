package com.midavel.android.jscore.component.stack_js_component.list;

import android.graphics.drawable.Drawable;

/**
 * Gets an image once it is found; null when there is none.
 */
public interface ResolveImageFromParams {
	/**
	 * A caller that touches views here posts to the view first, as ItemViewHolder does.
	 */
	void onImageResolved(Drawable image);
}
