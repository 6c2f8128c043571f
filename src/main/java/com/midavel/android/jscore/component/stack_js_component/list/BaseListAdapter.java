package com.midavel.android.jscore.component.stack_js_component.list;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * The rows of a JS list: the items it shows, and taps on them.
 */
public abstract class BaseListAdapter<MODEL extends ListItem> extends RecyclerView.Adapter<BaseViewHolder> {
	protected final Activity activity;
	protected final List<MODEL> items = new ArrayList<>();
	/**
	 * Taps made before a subscriber arrives are not replayed.
	 */
	protected final PublishSubject<ListItem> itemSelected = PublishSubject.create();

	public BaseListAdapter(Activity activity) {
		this.activity = activity;
	}

	/** The class a script's items are read into. */
	public abstract Class<MODEL> getItemModel();

	public Observable<ListItem> onItemSelected() {
		return itemSelected;
	}

	public void destroy() {
		// Subscribers complete, and taps after this are not delivered.
		itemSelected.onCompleted();
	}
}
