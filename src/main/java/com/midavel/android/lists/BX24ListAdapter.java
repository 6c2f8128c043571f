package com.midavel.android.lists;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * The adapter of a BX24List: a long press on an item asks for the item's menu.
 */
public class BX24ListAdapter extends ListAdapter {
	private final PublishSubject<ListItem> onItemMenuClick = PublishSubject.create();

	public BX24ListAdapter(Context context, ListSettings listSettings) {
		super(context, listSettings);
	}

	public Observable<ListItem> onItemMenuClick() {
		return onItemMenuClick;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		ListItem item = getItem(position);
		// Rows are reused, so the listener is set again on each bind to capture this position's
		// item. Returning true takes the long press.
		view.setOnLongClickListener(v -> {
			onItemMenuClick.onNext(item);
			return true;
		});
		return view;
	}
}
