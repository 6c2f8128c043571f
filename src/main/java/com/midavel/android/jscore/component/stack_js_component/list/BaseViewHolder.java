package com.midavel.android.jscore.component.stack_js_component.list;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A row of a JS list, bound to an item and its section.
 */
public abstract class BaseViewHolder<T, S> extends RecyclerView.ViewHolder {
	public BaseViewHolder(View itemView) {
		super(itemView);
	}

	/**
	 * Sets the row's views for the item and its section; a reused row is bound again each time a
	 * different item is shown in it.
	 */
	public abstract void bind(T item, S section, int position);

	/** Taps on the row. */
	public void onItemClick(View.OnClickListener listener) {
		itemView.setOnClickListener(listener);
	}
}
