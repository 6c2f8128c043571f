package com.midavel.android.navigation;

import com.midavel.android.context.SliderContext;
import com.midavel.android.events.Herald;
import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.Sequences;
import com.roughike.bottombar.BottomBar;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;

/**
 * The app's navigators, one for each tab; without a bottom bar there is one navigator and no
 * tabs.
 */
public class NavigatorStack {
	/** Told when its page hides or opens. */
	public interface TabSelection {
		void onHidePage();

		void onOpenPage();
	}

	public boolean withBottomBar = false;
	private final List<Navigator> navigators = new ArrayList<>();
	private final Herald events = new Herald();
	/**
	 * Subscribers get only the selections made after they subscribe.
	 */
	private final PublishSubject<Navigator> onTabSelect = PublishSubject.create();
	/**
	 * A late subscriber still gets the last bottom bar sent.
	 */
	private final BehaviorSubject<BottomBar> onTabInitialized = BehaviorSubject.create();
	private Navigator currentNavigator;
	private BottomBar bottomBar;

	public NavigatorStack(SliderContext activity) {
	}

	/** The first navigator added is the current one. */
	public void addNavigator(Navigator navigator) {
		navigators.add(navigator);
		// Later navigators don't change the current one.
		if (currentNavigator == null) {
			currentNavigator = navigator;
		}
	}

	public Navigator getCurrentNavigator() {
		return currentNavigator;
	}

	/** The navigator of that level, or null. */
	public Navigator getNavigatorByLevel(String level) {
		for (Navigator navigator : navigators) {
			// If two navigators share a level, the first one added wins.
			if (navigator.getLevel().equals(level)) {
				return navigator;
			}
		}
		return null;
	}

	/** The navigator that holds the page; none for a null page or one no navigator holds. */
	public Option<Navigator> findNavigator(Page page) {
		// A null page finds none without reaching hasPage.
		return Sequences.sequence(navigators).find(navigator -> page != null && navigator.hasPage(page));
	}

	public Herald events() {
		return events;
	}

	/** A tab was chosen. */
	public Observable<Navigator> onTabSelectListener() {
		return onTabSelect;
	}

	/** The bottom bar has its tabs. */
	public Observable<BottomBar> onTabInitialized() {
		return onTabInitialized;
	}

	/** Null without tabs. */
	public BottomBar getBottomBar() {
		return bottomBar;
	}

	public void destroy() {
		for (Navigator navigator : navigators) {
			navigator.destroy();
		}
		navigators.clear();
		// Subscribers are told the streams have ended; later values reach no one.
		onTabSelect.onCompleted();
		onTabInitialized.onCompleted();
	}
}
