/*
 * Each on-method replaces the matching callback and returns the same watcher, so calls can be
 * chained after textWatcher(). Both callbacks start as no-ops, and onTextChanged always does
 * nothing.
 */
package com.midavel.android.text;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * A text watcher set up with lambdas for the changes it cares about; the others do nothing.
 */
public class FluentTextWatcher implements TextWatcher {
	public interface BeforeChange {
		void call(CharSequence s, int start, int count, int after);
	}

	public interface AfterChange {
		void call(Editable s);
	}

	/**
	 * The no-op defaults let a caller set just one callback without any null checks.
	 */
	private BeforeChange beforeChange = (s, start, count, after) -> {
	};
	private AfterChange afterChange = s -> {
	};

	private FluentTextWatcher() {
	}

	public static FluentTextWatcher textWatcher() {
		return new FluentTextWatcher();
	}

	/**
	 * A second call replaces the earlier callback instead of adding another.
	 */
	public FluentTextWatcher onBeforeChange(BeforeChange beforeChange) {
		this.beforeChange = beforeChange;
		return this;
	}

	public FluentTextWatcher onAfterChange(AfterChange afterChange) {
		this.afterChange = afterChange;
		return this;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		beforeChange.call(s, start, count, after);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		afterChange.call(s);
	}
}
