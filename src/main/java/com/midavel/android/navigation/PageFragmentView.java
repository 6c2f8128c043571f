/*
 * The frame inflated from the page layout: onFinishInflate ties the reload button to a subject,
 * and each getter looks its part up by id on every call, keeping no reference, so the result is
 * null when the layout lacks that id.
 */
package com.midavel.android.navigation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.midavel.android.R;

import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * The frame of a page, the layout "page": header, search bar, toolbar, the content, the page
 * menu, and the progress and error views.
 */
public class PageFragmentView extends FrameLayout {
	/**
	 * A PublishSubject passes on only taps made after subscribing; earlier ones are lost.
	 */
	private final PublishSubject<View> reloadCacheClicks = PublishSubject.create();

	public PageFragmentView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Has to wait until the children are inflated; a layout without pageReloadCache throws a
		// NullPointerException here.
		findViewById(R.id.pageReloadCache).setOnClickListener(reloadCacheClicks::onNext);
	}

	/** Taps on the error view's button that loads the page's files anew. */
	public Observable<View> onReloadCacheClicked() {
		return reloadCacheClicks;
	}

	public ViewGroup getActionbarContainer() {
		// The generic findViewById casts to the return type, so a view of another class under this
		// id throws a ClassCastException.
		return findViewById(R.id.actionbarContainer);
	}

	public View getActionbarDivider() {
		return findViewById(R.id.actionbarDivider);
	}

	public ViewGroup getPageContainer() {
		return findViewById(R.id.pageContainer);
	}

	public View getSearchBar() {
		return findViewById(R.id.searchBar);
	}

	public ViewGroup toolBar() {
		return findViewById(R.id.toolBar);
	}

	public View progressView() {
		return findViewById(R.id.pageProgress);
	}

	public View getErrorView() {
		return findViewById(R.id.pageError);
	}

	public View menuTouchInterceptor() {
		return findViewById(R.id.menuTouchInterceptor);
	}

	public View menuClosePanelTouchInterceptor() {
		return findViewById(R.id.menuClosePanelTouchInterceptor);
	}

	public View getMenuContainer() {
		return findViewById(R.id.menuContainer);
	}

	/**
	 * The menu's background view, not menuContainer.
	 */
	public View menu() {
		return findViewById(R.id.menuBackground);
	}

	public ListView menuList() {
		return findViewById(R.id.menuList);
	}
}
