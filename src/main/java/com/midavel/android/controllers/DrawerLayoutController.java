package com.midavel.android.controllers;

import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import com.midavel.android.classes.DrawerLayoutWebView;
import com.midavel.android.context.SliderContext;
import com.googlecode.totallylazy.Option;

/**
 * The left and right drawers. A drawer opens only when it is enabled (it has a page), the
 * settings let the user slide it, it is unlocked, and no modal layer has locked the drawers.
 * Calls may come from any thread; the layout changes on the UI thread.
 */
public class DrawerLayoutController {
	public enum DrawerSide {
		LEFT,
		RIGHT
	}

	private static class Drawer {
		/**
		 * START and END follow the layout direction, so in right-to-left layouts the LEFT drawer
		 * is on the right.
		 */
		final int gravity;
		Fragment fragment;
		/**
		 * Set while the drawer has a page.
		 */
		boolean enabled;
		/**
		 * Set when the settings keep the user from sliding it.
		 */
		boolean userLocked;
		boolean unlocked;

		Drawer(int gravity) {
			this.gravity = gravity;
		}
	}

	private final SliderContext activity;
	private final Drawer left = new Drawer(Gravity.START);
	private final Drawer right = new Drawer(Gravity.END);
	/**
	 * While true, both drawers stay closed whatever each drawer's own flags say.
	 */
	private boolean locked;

	public DrawerLayoutController(SliderContext activity) {
		this.activity = activity;
	}

	public void setLeftFragment(Option<? extends Fragment> fragment) {
		// An empty Option clears the page.
		left.fragment = fragment.getOrNull();
	}

	public void setRightFragment(Option<? extends Fragment> fragment) {
		right.fragment = fragment.getOrNull();
	}

	/** The left drawer's page, or null. */
	public Fragment getLeft() {
		return left.fragment;
	}

	/** The right drawer's page, or null. */
	public Fragment getRight() {
		return right.fragment;
	}

	public void enableLeftDrawer(boolean enabled) {
		left.enabled = enabled;
		apply();
	}

	public void enableRightDrawer(boolean enabled) {
		right.enabled = enabled;
		apply();
	}

	/** Whether the settings keep the user from sliding the left drawer. */
	public void setUserLockLeftDrawer(boolean userLocked) {
		left.userLocked = userLocked;
		apply();
	}

	public void setUserLockRightDrawer(boolean userLocked) {
		right.userLocked = userLocked;
		apply();
	}

	public void unlockLeftDrawer(boolean unlocked) {
		left.unlocked = unlocked;
		endStartLock();
	}

	public void unlockRightDrawer(boolean unlocked) {
		right.unlocked = unlocked;
		endStartLock();
	}

	/** The lock from the start ends once the sides are set, unless a modal layer shows by then. */
	private void endStartLock() {
		// Only clears the lock and never sets it. If locked and one layer shows, it becomes false;
		// if two layers show, it stays true.
		locked &= activity.getNavigatorStack().getCurrentNavigator().getLayersCount() > 1;
		apply();
	}

	/** Locks both drawers closed, as at the start and while a modal layer shows. */
	public void lockDrawers() {
		locked = true;
		apply();
	}

	public void unlockDrawers() {
		locked = false;
		apply();
	}

	public void openLeft() {
		open(left);
	}

	public void openRight() {
		open(right);
	}

	public void closeDrawers() {
		// Closes both drawers whatever their lock state.
		activity.runOnUiThread(() -> activity.getDrawerLayout().closeDrawers());
	}

	private boolean isOpenable(Drawer drawer) {
		// All four must hold. Any one of them failing keeps the drawer closed.
		return drawer.enabled && drawer.unlocked && !drawer.userLocked && !locked;
	}

	private void open(Drawer drawer) {
		if (isOpenable(drawer)) {
			// Checked before posting. A drawer that can't open is passed over without notice.
			activity.runOnUiThread(() -> activity.getDrawerLayout().openDrawer(drawer.gravity));
		}
	}

	private void apply() {
		// The flags are read when this runs, not when it is posted, so quick calls in a row all
		// apply the latest state.
		activity.runOnUiThread(() -> {
			DrawerLayoutWebView layout = activity.getDrawerLayout();
			for (Drawer drawer : new Drawer[]{left, right}) {
				// LOCKED_CLOSED also closes a drawer that is open.
				layout.setDrawerLockMode(isOpenable(drawer) ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.gravity);
			}
		});
	}
}
