/*
 * A mutable holder of what a sub-list takes over from its parent list, built by chaining: create()
 * gives the defaults, each with-method sets one field and returns the same object, and the plain
 * getters read the fields back. By default selection is disabled, all four booleans are false,
 * onSubmit and onClose do nothing and the three Options are none.
 */
package com.midavel.android.lists;

import android.view.View;

import com.midavel.tools.functional.Fn;
import com.googlecode.totallylazy.Option;

import java.util.List;

/**
 * What a sub-list takes from the list that opened it.
 */
public class ParentListData {
	/**
	 * Unlike the booleans, which start false, this needs an explicit default so that
	 * selectionMode() never returns null unless null is passed in.
	 */
	private ListSettings.SelectionMode selectionMode = ListSettings.SelectionMode.DISABLED;
	private boolean showtitle;
	private boolean showNotifiers;
	private boolean stackFromBottom;
	private boolean showSearchField;
	/**
	 * The no-op default lets the getter's result be called as it is; passing null to withOnSubmit
	 * would make onSubmit() return null.
	 */
	private Fn.VoidUnary<Iterable<ListItem>> onSubmit = items -> {};
	/**
	 * None until set, so a sub-list with no fallback title can tell that apart from an empty one.
	 */
	private Option<String> fallbackTitle = Option.none();
	private Option<List<View>> leftButton = Option.none();
	private Option<List<View>> rightButton = Option.none();
	private Fn.VoidProcedure onClose = () -> {};

	/**
	 * Same as the constructor; every call gives a new object with its own fields.
	 */
	public static ParentListData create() {
		return new ParentListData();
	}

	/**
	 * Each with-method changes this object and returns it, so
	 * create().withShowtitle(true).withStackFromBottom(true) is one object with both set, and a
	 * later call on a kept instance changes it for all that hold it.
	 */
	public ParentListData withSelectionMode(ListSettings.SelectionMode selectionMode) {
		this.selectionMode = selectionMode;
		return this;
	}

	public ParentListData withShowtitle(boolean showtitle) {
		this.showtitle = showtitle;
		return this;
	}

	public ParentListData withShowNotifiers(boolean showNotifiers) {
		this.showNotifiers = showNotifiers;
		return this;
	}

	public ParentListData withStackFromBottom(boolean stackFromBottom) {
		this.stackFromBottom = stackFromBottom;
		return this;
	}

	public ParentListData withShowSearchField(boolean showSearchField) {
		this.showSearchField = showSearchField;
		return this;
	}

	public ParentListData withOnSubmit(Fn.VoidUnary<Iterable<ListItem>> onSubmit) {
		this.onSubmit = onSubmit;
		return this;
	}

	public ParentListData withFallbackTitle(Option<String> fallbackTitle) {
		this.fallbackTitle = fallbackTitle;
		return this;
	}

	public ParentListData withLeftButton(Option<List<View>> leftButton) {
		this.leftButton = leftButton;
		return this;
	}

	public ParentListData withRightButton(Option<List<View>> rightButton) {
		this.rightButton = rightButton;
		return this;
	}

	public ParentListData withOnClose(Fn.VoidProcedure onClose) {
		this.onClose = onClose;
		return this;
	}

	/**
	 * The getters only read; nothing is copied.
	 */
	public ListSettings.SelectionMode selectionMode() {
		return selectionMode;
	}

	public boolean showtitle() {
		return showtitle;
	}

	public boolean showNotifiers() {
		return showNotifiers;
	}

	public boolean stackFromBottom() {
		return stackFromBottom;
	}

	public boolean showSearchField() {
		return showSearchField;
	}

	public Fn.VoidUnary<Iterable<ListItem>> onSubmit() {
		return onSubmit;
	}

	public Option<String> fallbackTitle() {
		return fallbackTitle;
	}

	public Option<List<View>> leftButton() {
		return leftButton;
	}

	public Option<List<View>> rightButton() {
		return rightButton;
	}

	public Fn.VoidProcedure onClose() {
		return onClose;
	}
}
