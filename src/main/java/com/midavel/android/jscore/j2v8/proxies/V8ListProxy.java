package com.midavel.android.jscore.j2v8.proxies;

import com.midavel.android.jscore.component.stack_js_component.list.JSListWidget;
import com.midavel.android.jscore.j2v8.J2V8BaseContext;
import com.midavel.android.jscore.j2v8.J2V8Utils;
import com.midavel.android.jscore.j2v8.injector.V8JavaAdapter.jsexport;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;

/**
 * A JS list's script object: the stack widget's calls, and the list's items, sections and sort.
 */
public class V8ListProxy extends V8StackProxy {
	private final JSListWidget list;

	public V8ListProxy(J2V8BaseContext context, JSListWidget list) {
		super(context);
		this.list = list;
		// The list itself listens to the stack widget's calls, so title and button calls reach the
		// list.
		setListener(list);
	}

	/** Sections left out keep the list's sections. */
	@jsexport
	public void setItems(V8Array items, V8Array sections) {
		// A null sections argument passes null, which leaves the list's sections as they are.
		list.setItems(J2V8Utils.toList(items, 32), sections != null ? J2V8Utils.toList(sections, 32) : null);
	}

	@jsexport
	public void addItems(V8Array items) {
		list.addItems(J2V8Utils.toList(items, 32));
	}

	/** The items of the ids given. */
	@jsexport
	public void removeItems(V8Array items) {
		list.removeItems(J2V8Utils.toList(items, 32));
	}

	@jsexport
	public void setSections(V8Array sections) {
		list.setSections(J2V8Utils.toList(sections, 32));
	}

	/** {key of the items' sortValues: "asc" or "desc"}. */
	@jsexport
	public void setSort(V8Object sort) {
		// The sort object becomes a map of sortValues key to "asc" or "desc".
		list.setSort(J2V8Utils.toMap(sort, 1));
	}
}
