/*
 * Shows the list as a vertical RecyclerView built in code with the adapter the widget set.
 * setAdapter must come before the content view is created, since createContentView reads the field
 * only then.
 */
package com.midavel.android.jscore.component.stack_js_component.list;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.midavel.android.jscore.component.StackFragment;

/**
 * The JS list's page content: a RecyclerView of the list's rows.
 */
public class JSListFragment extends StackFragment {
	private JSListAdapter<ListItem> adapter;

	void setAdapter(JSListAdapter<ListItem> adapter) {
		this.adapter = adapter;
	}

	JSListAdapter<ListItem> getAdapter() {
		return adapter;
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container) {
		RecyclerView list = new RecyclerView(getActivity());
		list.setLayoutManager(new LinearLayoutManager(getActivity()));
		list.setAdapter(adapter);
		return list;
	}
}
