/*
 * Wraps a subclass's content view in a coordinator layout, with a floating action button pinned to
 * the bottom end and hidden at first. Each view made is published through a behavior subject, so
 * late subscribers still get the latest one. Changes to the button's visibility are posted to its
 * UI queue.
 */
package com.midavel.android.jscore.component;

import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.midavel.android.navigation.BXFragment;
import com.midavel.android.view.RippleFloatingActionButton;

import rx.Observable;
import rx.subjects.BehaviorSubject;

/**
 * The root fragment of a stack widget's page: the widget's content, with a floating action
 * button over it, hidden until shown.
 */
public abstract class StackFragment extends BXFragment {
	private final BehaviorSubject<View> viewLoaded = BehaviorSubject.create();
	private RippleFloatingActionButton floatingButton;

	protected abstract View createContentView(LayoutInflater inflater, ViewGroup container);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		CoordinatorLayout layout = new CoordinatorLayout(getActivity());
		layout.addView(createContentView(inflater, layout), new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		floatingButton = new RippleFloatingActionButton(getActivity());
		CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.BOTTOM | Gravity.END;
		// Converts 16 dp to pixels: at density 2.0 the margin is 32 px, and at 1.33 it is 21.28,
		// which the cast truncates to 21.
		int margin = (int) (16 * getResources().getDisplayMetrics().density);
		params.setMargins(margin, margin, margin, margin);
		floatingButton.setVisibility(View.GONE);
		layout.addView(floatingButton, params);
		return layout;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Runs on every view creation, so subscribers may receive several views over the
		// fragment's life.
		viewLoaded.onNext(view);
	}

	/** The fragment's view, each time it is made; the last one at once. */
	public Observable<View> onViewLoaded() {
		return viewLoaded;
	}

	/** Null while the fragment has no view. */
	public RippleFloatingActionButton getFloatingButton() {
		return floatingButton;
	}

	public void showFloatingButton() {
		setFloatingButtonVisibility(View.VISIBLE);
	}

	public void hideFloatingButton() {
		setFloatingButtonVisibility(View.GONE);
	}

	/**
	 * Goes through post so callers off the UI thread can use it. floatingButton must already
	 * exist, which means onCreateView has run.
	 */
	private void setFloatingButtonVisibility(int visibility) {
		floatingButton.post(() -> floatingButton.setVisibility(visibility));
	}
}
