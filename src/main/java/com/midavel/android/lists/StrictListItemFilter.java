package com.midavel.android.lists;

import com.midavel.tools.functional.Fn;

import java.util.List;
import java.util.Locale;

/**
 * Keeps the items whose title holds the whole search text, in any case.
 */
public class StrictListItemFilter extends ListItemFilter {
	public StrictListItemFilter(List<ListItem> items, Fn.VoidUnary<List<ListItem>> listener) {
		super(items, listener);
	}

	@Override
	protected boolean matches(ListItem item, String text) {
		// Both sides are lowered in the device locale, so "Ann" matches "joANNa"; an empty text
		// matches every item.
		return item.title().toLowerCase(Locale.getDefault()).contains(text.toLowerCase(Locale.getDefault()));
	}
}
