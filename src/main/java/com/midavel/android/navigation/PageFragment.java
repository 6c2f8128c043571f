package com.midavel.android.navigation;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.midavel.android.R;

import rx.Observable;
import rx.subjects.BehaviorSubject;

/**
 * A page in its navigation layer: the page frame, with the page's content fragment inside.
 */
public class PageFragment extends Fragment {
	private final BehaviorSubject<PageFragmentView> view = BehaviorSubject.create();
	private BXFragment content;

	public void setContent(BXFragment content) {
		this.content = content;
	}

	public Fragment getContentFragment() {
		return content;
	}

	/**
	 * The frame, each time it is made; the last one at once.
	 */
	public Observable<PageFragmentView> view() {
		return view;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.page, container, false);
	}

	@Override
	public void onViewCreated(View frame, Bundle savedInstanceState) {
		super.onViewCreated(frame, savedInstanceState);
		// Skipped when the content is already added, so a frame made again doesn't add it twice.
		if (content != null && !content.isAdded()) {
			// Committed at once, so the content is in place before subscribers hear of the frame.
			getChildFragmentManager().beginTransaction().replace(R.id.pageContainer, content).commitNowAllowingStateLoss();
		}
		// The cast holds only while the root of the layout page is a PageFragmentView.
		view.onNext((PageFragmentView) frame);
	}

	/**
	 * Takes the content out before the page goes, so it is destroyed with it.
	 */
	public void detachContent() {
		// Without content, or when either fragment isn't added, nothing is taken out.
		if (content != null && content.isAdded() && isAdded()) {
			getChildFragmentManager().beginTransaction().remove(content).commitNowAllowingStateLoss();
		}
	}
}
