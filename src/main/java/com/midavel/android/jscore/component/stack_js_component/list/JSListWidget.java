package com.midavel.android.jscore.component.stack_js_component.list;

import com.midavel.android.AppActivity;
import com.midavel.android.jscore.JanativeException;
import com.midavel.android.jscore.component.stack_js_component.StackPage;
import com.midavel.android.jscore.component.stack_js_component.StackWidget;
import com.jsoniter.JsonIterator;
import com.jsoniter.output.JsonStream;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * The JS list: a stack widget whose page shows the script's items in their sections. Taps on an
 * item and on its actions go to the script's listener as ("itemSelected", item) and
 * ("actionSelected", {action, item}).
 */
public class JSListWidget extends StackWidget<StackPage<JSListFragment>, JSListFragment, StackWidget.Settings> {
	private final CompositeSubscription subscriptions = new CompositeSubscription();
	/** Kept apart from the page, which may be gone when the widget ends. */
	private final JSListAdapter<ListItem> adapter;

	public JSListWidget(AppActivity activity, String navigatorLevel, Map settings) throws JanativeException {
		super(activity, navigatorLevel, settings);
		// The adapter is read once here and kept; it is the one createRootFragment gave the
		// fragment.
		adapter = getFragment().getAdapter();
		// The item goes to the script as a plain map: it is written as JSON and read back as a
		// TreeMap, so its fields come sorted by name. The listener is called on an io thread,
		// never on the thread that emitted the tap.
		subscriptions.add(adapter.onItemSelected().observeOn(Schedulers.io()).subscribe(item -> tell("itemSelected",
				JsonIterator.deserialize(JsonStream.serialize(item), TreeMap.class))));
		subscriptions.add(adapter.onActionSelected().observeOn(Schedulers.io()).subscribe(action -> tell("actionSelected", action)));
	}

	private void tell(String event, Object data) {
		if (listener != null) {
			listener.call(event, data);
		}
	}

	@Override
	protected JSListFragment createRootFragment() {
		JSListFragment fragment = new JSListFragment();
		fragment.setAdapter(new JSListAdapter<>(activity));
		return fragment;
	}

	/** The script's items, and sections, read into the adapter's models. */
	private <T> List<T> read(List<Object> values, Class<T> model) {
		List<T> read = new ArrayList<>();
		for (Object value : values) {
			read.add(JsonIterator.deserialize(JsonStream.serialize(value), model));
		}
		return read;
	}

	/** Null sections keep the list's sections. */
	public void setItems(List<Object> items, List<Object> sections) {
		adapter.setItems(read(items, adapter.getItemModel()), sections != null ? read(sections, ListSection.class) : null);
	}

	public void addItems(List<Object> items) {
		adapter.addItems(read(items, adapter.getItemModel()), true);
	}

	public void removeItems(List<Object> items) {
		adapter.removeItems(read(items, adapter.getItemModel()));
	}

	public void setSections(List<Object> sections) {
		adapter.setSections(read(sections, ListSection.class));
	}

	public void setSort(Map sort) {
		adapter.setSort(sort);
	}

	@Override
	public void destroy() {
		// The subscriptions end first, so no tap reaches the listener while the adapter is torn
		// down.
		subscriptions.clear();
		adapter.destroy();
		super.destroy();
	}
}
