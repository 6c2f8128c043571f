package com.midavel.android.lists;

import android.widget.Filter;

import com.midavel.tools.functional.Fn;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters a list's items by the search text and hands the matches to the listener; an empty
 * text gives all items.
 */
public abstract class ListItemFilter extends Filter {
	private final List<ListItem> items;
	private final Fn.VoidUnary<List<ListItem>> listener;

	protected ListItemFilter(List<ListItem> items, Fn.VoidUnary<List<ListItem>> listener) {
		this.items = items;
		this.listener = listener;
	}

	protected abstract boolean matches(ListItem item, String text);

	@Override
	protected FilterResults performFiltering(CharSequence constraint) {
		// A null constraint counts as empty, and trimming makes "  " return all items.
		String text = constraint != null ? constraint.toString().trim() : "";
		// No text gives the items themselves, which the adapter tells apart by identity.
		List<ListItem> found = items;
		if (!text.isEmpty()) {
			found = new ArrayList<>();
			for (ListItem item : items) {
				if (matches(item, text)) {
					found.add(item);
				}
			}
		}
		FilterResults results = new FilterResults();
		results.values = found;
		// The count always equals the size of the list handed on.
		results.count = found.size();
		return results;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void publishResults(CharSequence constraint, FilterResults results) {
		// Android's Filter runs performFiltering on a worker thread and this on the UI thread, so
		// the listener may touch views.
		listener.apply((List<ListItem>) results.values);
	}
}
