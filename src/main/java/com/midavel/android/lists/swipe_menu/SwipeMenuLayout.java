/*
 * The intercept hook watches each gesture from its down event and claims it once the finger has
 * moved sideways past the touch slop; onTouchEvent then moves the front by the finger's offset,
 * held between minus the menu width and 0, and on release or cancel setOpen snaps it open or shut,
 * telling the listener only when the state changes.
 */
package com.midavel.android.lists.swipe_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.midavel.tools.functional.Fn;

/**
 * A row whose front, its last child, slides left to show the menu behind it, its first child;
 * let go past half the menu's width, it stays open.
 */
public class SwipeMenuLayout extends FrameLayout {
	private final int touchSlop;
	private float downX;
	/**
	 * The front's offset at the down, so a drag on an open row goes on from minus the menu width.
	 */
	private float startTranslation;
	private boolean dragging;
	private boolean open;
	private Fn.VoidUnary<Boolean> onStateChange = open -> {};

	public SwipeMenuLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	private View front() {
		return getChildAt(getChildCount() - 1);
	}

	private int menuWidth() {
		return getChildAt(0).getWidth();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			startTranslation = front().getTranslationX();
			// Reset on every down, so a tap after a drag reaches the children again.
			dragging = false;
		} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(event.getX() - downX) > touchSlop) {
			dragging = true;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
			// Menu 200 wide and open at -200: a drag 50 right gives -150; any drag left stays at
			// -200.
			front().setTranslationX(Math.max(-menuWidth(), Math.min(0, startTranslation + event.getX() - downX)));
		} else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
			// At -150 the row is past -100, so it stays open; at -80 it closes.
			setOpen(front().getTranslationX() < -menuWidth() / 2f);
		}
		return true;
	}

	void setOpen(boolean open) {
		// The front is animated even when the state is unchanged, so a short drag snaps back.
		front().animate().translationX(open ? -menuWidth() : 0);
		if (this.open != open) {
			this.open = open;
			onStateChange.apply(open);
		}
	}

	/** Told true when the menu opens, false when it closes. */
	void setOnStateChange(Fn.VoidUnary<Boolean> onStateChange) {
		this.onStateChange = onStateChange;
	}
}
