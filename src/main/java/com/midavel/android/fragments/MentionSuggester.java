/*
 * Suggests people from a loaded list whose names contain the word being typed after "@", and
 * inserts the chosen one as a mention. initialize starts loading the people in the background and
 * attaches the text watcher. After each edit, suggest rebuilds the matching subset and the list's
 * adapter. A click on row n inserts shown item n. destroy stops the load and detaches the watcher.
 */
package com.midavel.android.fragments;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.midavel.android.lists.JsonListItem;
import com.midavel.android.lists.JsonListSettings;
import com.midavel.android.lists.ListItem;
import com.midavel.android.lists.UrlJsonListDataSource;
import com.midavel.android.posting_form.richedit.RichEditText;
import com.midavel.android.text.FluentTextWatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.Subscriptions;

/**
 * Suggests people to mention while a word starting with "@" is typed; choosing one puts the
 * mention in its place.
 */
public class MentionSuggester {
	private final Activity activity;
	private final RichEditText textField;
	private final ListView listView;
	private final List<ListItem> people = new ArrayList<>();
	private final List<ListItem> shown = new ArrayList<>();
	/**
	 * Starts as an empty subscription so destroy can unsubscribe even when initialize returned
	 * early for an empty URL.
	 */
	private Subscription loading = Subscriptions.empty();
	/**
	 * Kept in a field so destroy removes the same watcher instance that initialize added.
	 */
	private final TextWatcher watcher = FluentTextWatcher.textWatcher().onAfterChange(this::suggest);

	public MentionSuggester(Activity activity, RichEditText textField, ListView listView) {
		this.activity = activity;
		this.textField = textField;
		this.listView = listView;
		// Row positions index into shown, which suggest fills in the same order as the adapter's
		// names.
		listView.setOnItemClickListener((parent, view, position, id) -> choose(shown.get(position)));
	}

	/**
	 * Loads the people from the list at the URL, a native list description's data.
	 */
	public void initialize(String url, JSONObject dataSource) {
		if (url.isEmpty()) {
			return;
		}
		// The result arrives on the main thread, where suggest also reads people, and each load
		// replaces the whole list.
		loading = new UrlJsonListDataSource(new JsonListSettings(dataSource)).retrieve(url, false)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(data -> {
					people.clear();
					people.addAll(data.items);
				}, Throwable::printStackTrace);
		textField.addTextChangedListener(watcher);
	}

	public boolean isVisible() {
		return listView.getVisibility() == View.VISIBLE;
	}

	public void hide() {
		listView.setVisibility(View.GONE);
	}

	/** Hides the suggestions for the word being typed. */
	public void cancel() {
		hide();
	}

	public void destroy() {
		loading.unsubscribe();
		textField.removeTextChangedListener(watcher);
	}

	private void choose(ListItem person) {
		// Items that are not JSON items, or that have no id, get an empty id.
		String id = person instanceof JsonListItem ? ((JsonListItem) person).id.getOrElse("") : "";
		textField.insertMention(person.title(), id);
		hide();
	}

	/** The word before the caret when it starts with "@", without the "@"; null otherwise. */
	private String typedMention(Editable text) {
		// Walks back from the caret to the previous whitespace. With "hi @an" and the caret at 6,
		// start stops at 3, the char there is '@', and "an" is returned. A lone "@" gives "",
		// which every name contains, so all people show.
		int end = textField.getSelectionEnd();
		int start = end;
		while (start > 0 && !Character.isWhitespace(text.charAt(start - 1))) {
			start--;
		}
		return end > start && text.charAt(start) == '@' ? text.subSequence(start + 1, end).toString() : null;
	}

	private void suggest(Editable s) {
		String typed = typedMention(s);
		shown.clear();
		if (typed != null) {
			for (ListItem person : people) {
				// The match is case-insensitive, using the default locale for both sides.
				if (person.title().toLowerCase(Locale.getDefault()).contains(typed.toLowerCase(Locale.getDefault()))) {
					shown.add(person);
				}
			}
		}
		List<String> names = new ArrayList<>();
		for (ListItem person : shown) {
			names.add(person.title());
		}
		listView.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, names));
		// When nothing matches the list hides, so a cancel lasts only until the next edit brings
		// matches.
		listView.setVisibility(shown.isEmpty() ? View.GONE : View.VISIBLE);
	}
}
