package com.midavel.android.navigation;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.midavel.android.context.SliderContext;
import com.midavel.android.events.Herald;
import com.googlecode.totallylazy.Option;

import rx.android.schedulers.AndroidSchedulers;

/**
 * A stack of pages shown one at a time. The primary layer holds the main pages; every other
 * layer is modal and covers the layers under it. All calls run on the UI thread.
 */
public class NavigationLayer {
	public enum Type {
		PRIMARY,
		ORDINARY
	}

	/** A pager that the user can't swipe: pages change only through navigation. */
	private static class StackPager extends ViewPager {
		StackPager(Context context) {
			super(context);
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent event) {
			return false;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			return false;
		}
	}

	public final Herald events = new Herald();
	private final ViewGroup container;
	private final Type type;
	private final StackPager pager;
	private final FragmentStackPagerAdapter adapter;

	public NavigationLayer(ViewGroup container, Type type, SliderContext activity) {
		this.container = container;
		this.type = type;
		pager = new StackPager(activity);
		// Each layer's pager gets an id of its own, so pagers of different layers don't share one.
		pager.setId(View.generateViewId());
		// Keeps the views of all pages under the current one, instead of letting the pager drop
		// off-screen pages.
		pager.setOffscreenPageLimit(Integer.MAX_VALUE / 2);
		adapter = new FragmentStackPagerAdapter(activity.getSupportFragmentManager());
		pager.setAdapter(adapter);
		container.addView(pager, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public boolean isPrimary() {
		return type == Type.PRIMARY;
	}

	public boolean isEmpty() {
		return adapter.isEmpty();
	}

	public int getPageCount() {
		return adapter.getCount();
	}

	public Iterable<Page> pages() {
		return adapter.pages();
	}

	public boolean contains(Page page) {
		return adapter.contains(page);
	}

	public Page getFirstPage() {
		return adapter.getPage(0);
	}

	public Page getLastPage() {
		// Null for an empty layer.
		return adapter.tryGetPage(adapter.getCount() - 1).getOrNull();
	}

	public Page getCurrentPage() {
		return adapter.tryGetPage(pager.getCurrentItem()).getOrNull();
	}

	/**
	 * Puts the page on top; it becomes the current page when switchTo is set. A page over
	 * another one of the layer gets a back button, unless it has a left button of its own.
	 */
	public void addPage(Page page, boolean switchTo) {
		// Set before the page is added, so the page knows its layer when it is shown.
		page.setLayer(Option.some(this));
		adapter.add(page);
		// Made once, when the page's action bar is first there.
		if (adapter.getCount() > 1 && !page.getLeftButton().isDefined()) {
			page.actionBar.take(1).subscribe(actionBar -> actionBar.createBackButton(page));
		}
		// The first page always becomes current, even without switchTo.
		if (switchTo || adapter.getCount() == 1) {
			switchToPage(adapter.getCount() - 1);
		}
	}

	/**
	 * The current page hides and the page at the position opens, once its view and content are
	 * made, if it is still the current page then.
	 */
	public void switchToPage(int position) {
		// Read before setCurrentItem changes the current item.
		Page previous = getCurrentPage();
		Page next = adapter.getPage(position);
		pager.setCurrentItem(position, false);
		// Switching to the page already shown doesn't hide it.
		if (previous != null && previous != next) {
			previous.onHidePage();
		}
		// The page may still be making its view; if another switch comes first, this page doesn't
		// open.
		next.view.take(1)
				.observeOn(AndroidSchedulers.mainThread())
				.filter(view -> getCurrentPage() == next)
				.subscribe(view -> next.onOpenPage());
	}

	/**
	 * Goes back one page, and the pages after it go.
	 */
	public void switchToPreviousPage() {
		int position = pager.getCurrentItem();
		if (position > 0) {
			// Switches first, so removeLastPage finds the current page below the ones it removes
			// and doesn't switch again.
			switchToPage(position - 1);
			removeAfter(position - 1);
		}
	}

	/**
	 * The current page is about to close: the page before it shows.
	 */
	public void onBeforePageClose() {
		int position = pager.getCurrentItem();
		if (position > 0) {
			switchToPage(position - 1);
		}
	}

	/**
	 * The layer is on top again: its current page opens.
	 */
	public void onSwitchedTo() {
		Page current = getCurrentPage();
		if (current != null) {
			current.onOpenPage();
		}
	}

	public void removeLastPage() {
		int last = adapter.getCount() - 1;
		if (last < 0) {
			return;
		}
		// Only a current last page moves the pager back; removing the only page switches to
		// nothing.
		if (pager.getCurrentItem() == last && last > 0) {
			switchToPage(last - 1);
		}
		dropPage(last);
	}

	/**
	 * Taken out of the adapter before it is disposed and announced, so listeners no longer find it
	 * in the layer.
	 */
	private void dropPage(int position) {
		Page page = adapter.getPage(position);
		adapter.remove(position);
		page.dispose();
		Navigator.onPageRemove.onNext(page);
	}

	public void removeAfter(int position) {
		// With 5 pages, removeAfter(1) drops pages 4, 3 and 2; removeAfter(-1) empties the layer.
		while (adapter.getCount() - 1 > position) {
			removeLastPage();
		}
	}

	/**
	 * The current page hides and all pages go; no other page opens.
	 */
	public void clear() {
		// Only the current page is hidden; dropPage doesn't switch, so no page opens.
		Page current = getCurrentPage();
		if (current != null) {
			current.onHidePage();
		}
		while (!adapter.isEmpty()) {
			dropPage(adapter.getCount() - 1);
		}
	}

	/**
	 * Removes the pages and the layer's view.
	 */
	public void dispose() {
		clear();
		container.removeView(pager);
	}
}
