/*
 * Shows a list taken from an Observable<ListData>. onCreateView inflates the layout and builds the
 * adapter from the factory and the settings. onViewCreated emits the view and then starts load,
 * which subscribes on the main thread and replaces any earlier subscription. Each ListData goes
 * through show, which rebuilds the category bar, footer and adapter items and emits onData.
 * Pulling to refresh calls reloadData, which emits onReload and loads again. onDestroyView cancels
 * the running load.
 */
package com.midavel.android.lists;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.midavel.android.R;
import com.midavel.android.navigation.BXFragment;
import com.midavel.android.posting_form.spannable_searchbar.TokenCompleteTextView;
import com.midavel.android.text.FluentTextWatcher;
import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.Sequence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.PublishSubject;
import rx.subscriptions.Subscriptions;

import static com.googlecode.totallylazy.Sequences.sequence;

/**
 * A native list page's content, the layout "list_fragment": the search field, which can also
 * hold the chosen items as chips, a bar of the
 * categories when there are several, the items, and the footer. Pulling the list down loads it
 * again.
 */
public class ListFragment extends BXFragment {
	/**
	 * Builds the adapter in onCreateView; the default is ListAdapter's constructor.
	 */
	public interface AdapterFactory {
		ListAdapter create(Context context, ListSettings listSettings);
	}

	/**
	 * The subjects only pass on events emitted after a subscriber joins, so onViewCreated must be
	 * subscribed before the view is created.
	 */
	private final PublishSubject<ListFragmentView> onViewCreated = PublishSubject.create();
	private final PublishSubject<JsonCategory> onCategorySelect = PublishSubject.create();
	private final PublishSubject<ListFragment> onReload = PublishSubject.create();
	private final PublishSubject<ListData> onData = PublishSubject.create();
	/**
	 * Settings and factory are read in onCreateView, and dataSource in each load, so they must be
	 * set before the view is created or before a reload.
	 */
	private ListSettings listSettings = new ListSettings();
	private Observable<ListData> dataSource = Observable.empty();
	private AdapterFactory adapterFactory = ListAdapter::new;
	private ListAdapter adapter;
	/**
	 * Holds every category's items from the last ListData; the adapter holds only the current
	 * category's.
	 */
	private List<ListItem> items = Collections.emptyList();
	/**
	 * Starts empty, so the first unsubscribe in load or onDestroyView has nothing to cancel.
	 */
	private Subscription loading = Subscriptions.empty();
	private ListFragmentView view;

	public void setListSettings(ListSettings listSettings) {
		this.listSettings = listSettings;
	}

	public ListSettings getListSettings() {
		return listSettings;
	}

	public void setDataSource(Observable<ListData> dataSource) {
		this.dataSource = dataSource;
	}

	public void setAdapterFactory(AdapterFactory adapterFactory) {
		this.adapterFactory = adapterFactory;
	}

	public ListAdapter getListAdapter() {
		return adapter;
	}

	public Observable<ListFragmentView> onViewCreated() {
		return onViewCreated;
	}

	public Observable<JsonCategory> onCategorySelect() {
		return onCategorySelect;
	}

	/** The list is about to load again. */
	public Observable<ListFragment> onReload() {
		return onReload;
	}

	public Observable<ListData> onData() {
		return onData;
	}

	public SwipeRefreshLayout refreshView() {
		// view is null before onCreateView, so this and searchTextView throw until then.
		return view.refreshView();
	}

	public View searchTextView() {
		return view.searchTextView();
	}

	/** The selected items of all categories. */
	public Sequence<ListItem> getSelectedItems() {
		// Reads items rather than the adapter, so selections in categories that are not shown
		// count too.
		return sequence(items).filter(ListItem::isSelected);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = (ListFragmentView) inflater.inflate(R.layout.list_fragment, container, false);
		adapter = adapterFactory.create(getActivity(), listSettings);
		adapter.setFilterClass(StrictListItemFilter.class);
		ListView list = view.findViewById(R.id.listView);
		list.setAdapter(adapter);
		list.setOnScrollListener(adapter);
		list.setFastScrollEnabled(listSettings.sectionMode == ListSettings.SectionMode.ALPHABETIC);
		list.setStackFromBottom(listSettings.stackFromBottom);
		TokenCompleteTextView<?> search = (TokenCompleteTextView<?>) searchTextView();
		search.setVisibility(listSettings.showSearchField ? View.VISIBLE : View.GONE);
		// On each change the adapter's filter gets the field's typedText.
		search.addTextChangedListener(FluentTextWatcher.textWatcher().onAfterChange(s -> adapter.getFilter().filter(search.typedText())));
		refreshView().setOnRefreshListener(this::reloadData);
		showFooter(listSettings.footerText);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		onViewCreated.onNext(this.view);
		// onViewCreated is emitted before loading starts, so subscribers can prepare for the first
		// data.
		load();
	}

	@Override
	public void onDestroyView() {
		// Cancelling first keeps a late ListData from reaching show after the view is gone.
		loading.unsubscribe();
		super.onDestroyView();
	}

	public void reloadData() {
		onReload.onNext(this);
		load();
	}

	private void load() {
		// A reload cancels the running subscription, so only the latest load shows data.
		loading.unsubscribe();
		// An error is printed and stops the refresh spinner; completion also stops it, but a plain
		// item does not.
		loading = dataSource.observeOn(AndroidSchedulers.mainThread()).subscribe(this::show, error -> {
			error.printStackTrace();
			refreshView().setRefreshing(false);
		}, () -> refreshView().setRefreshing(false));
	}

	private void show(ListData data) {
		items = data.items;
		List<JsonCategory> categories = new ArrayList<>();
		List<String> ids = new ArrayList<>();
		// Categories are collected by id in first-seen order: items in categories a, b, a give the
		// tabs a and b.
		for (ListItem item : items) {
			if (!ids.contains(item.category().id())) {
				ids.add(item.category().id());
				categories.add(item.category());
			}
		}
		LinearLayout bar = view.findViewById(R.id.listCategories);
		bar.removeAllViews();
		// The bar shows only when there are two or more categories.
		bar.setVisibility(categories.size() > 1 ? View.VISIBLE : View.GONE);
		for (JsonCategory category : categories) {
			TextView tab = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.list_category, bar, false);
			tab.setText(category.title());
			tab.setOnClickListener(v -> selectCategory(category));
			bar.addView(tab);
		}
		// The data's footer wins over the settings' footer; with neither, the footer is hidden.
		showFooter(data.footer.orElse(listSettings.footerText));
		onData.onNext(data);
		// No category is found only when there are no items, and then the adapter gets the empty
		// list.
		if (categories.isEmpty()) {
			adapter.setItems(items);
		} else {
			// Every new ListData selects the first category again, even if another tab was chosen
			// before.
			selectCategory(categories.get(0));
		}
	}

	private void selectCategory(JsonCategory category) {
		// Matches on category id; onCategorySelect fires after the adapter has the new items.
		adapter.setItems(sequence(items).filter(item -> item.category().id().equals(category.id())).toList());
		onCategorySelect.onNext(category);
	}

	private void showFooter(Option<String> footer) {
		TextView footerView = view.findViewById(R.id.listFooter);
		footerView.setText(footer.getOrElse(""));
		footerView.setVisibility(footer.isDefined() ? View.VISIBLE : View.GONE);
	}
}
