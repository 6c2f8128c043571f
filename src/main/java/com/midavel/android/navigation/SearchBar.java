package com.midavel.android.navigation;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.midavel.android.AppActivity;

import rx.subjects.PublishSubject;
import rx.subjects.Subject;

/**
 * The search field under a page's header.
 */
public class SearchBar {
	private View view;
	private final PublishSubject<Integer> clicks = PublishSubject.create();

	public SearchBar(AppActivity activity, View view) {
		this.view = view;
		// Hides the bar on the UI thread, whichever thread the tap is sent on.
		clicks.filter(click -> click == 0).subscribe(click -> activity.runOnUiThread(() -> {
			// After destroy the view is null, so a late tap does nothing.
			if (this.view != null) {
				this.view.setVisibility(View.GONE);
			}
		}));
	}

	/** Taps on the bar's buttons, by number; 0 is the one that closes the bar. */
	public Subject<Integer, Integer> onSearchBarClicked() {
		return clicks;
	}

	/**
	 * Takes the header's background; each bar needs its own copy of the drawable.
	 */
	public void setBackground(Context context, Drawable background) {
		if (view != null) {
			// Without a constant state the same drawable is set, and so shared.
			view.setBackground(background.getConstantState() != null ? background.getConstantState().newDrawable(context.getResources()) : background);
		}
	}

	public void destroy() {
		// Ends the stream, and with it the subscription that closes the bar.
		clicks.onCompleted();
		view = null;
	}
}
