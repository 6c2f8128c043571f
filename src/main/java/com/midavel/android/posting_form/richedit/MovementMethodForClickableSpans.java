/*
 * Routes touches in the rich edit text so that only a tap on a clickable span is handled here. A
 * down or up on such a span is consumed, and the up calls the span. Every other touch, and every
 * key, trackball, generic motion, focus and initialize call, goes to the shared
 * ArrowKeyMovementMethod. The class keeps no instance state, so one lazily made object can serve
 * every widget.
 */
package com.midavel.android.posting_form.richedit;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Movement method of the rich edit text: a tap on a clickable span (a link, an attached file)
 * calls the span, while the caret, selection and keys move as in any edit text.
 * LinkMovementMethod alone would scroll on arrow keys and drop the selection on taps outside links.
 */
public class MovementMethodForClickableSpans extends LinkMovementMethod {
	/**
	 * Created on the first getInstance call and then shared, which works because the class holds
	 * no per-widget state.
	 */
	private static MovementMethodForClickableSpans instance;

	public static MovementMethod getInstance() {
		if (instance == null) {
			instance = new MovementMethodForClickableSpans();
		}
		return instance;
	}

	/**
	 * Handles caret, selection and keys for everything that is not a tap on a span.
	 */
	private static MovementMethod editing() {
		return ArrowKeyMovementMethod.getInstance();
	}

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
		int action = event.getActionMasked();
		// Move and cancel fall through to the editing method, so a drag still changes the
		// selection even if it starts on a link.
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
			ClickableSpan[] spans = clickableSpansAt(widget, buffer, event);
			// Consuming the down keeps the editing method from moving the caret under the link.
			// The click fires only on the up, and it uses the span found at the up's own position.
			if (spans.length > 0) {
				if (action == MotionEvent.ACTION_UP) {
					// When several clickable spans share the offset, only the first one returned
					// is called.
					spans[0].onClick(widget);
				}
				return true;
			}
		}
		return editing().onTouchEvent(widget, buffer, event);
	}

	private static ClickableSpan[] clickableSpansAt(TextView widget, Spannable buffer, MotionEvent event) {
		Layout layout = widget.getLayout();
		// There is no layout before the first layout pass, so no span can be hit and the touch
		// goes to editing.
		if (layout == null) {
			return new ClickableSpan[0];
		}
		// Turns view coordinates into layout coordinates. For example, a tap at x 100 with a left
		// padding of 16 and scrollX 0 gives 84.
		int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
		int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
		int line = layout.getLineForVertical(y);
		// getOffsetForHorizontal snaps to the nearest character. Without this check, a tap in the
		// empty space past a link at the end of a line would still hit the link.
		if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) {
			return new ClickableSpan[0];
		}
		int offset = layout.getOffsetForHorizontal(line, x);
		return buffer.getSpans(offset, offset, ClickableSpan.class);
	}

	@Override
	public void initialize(TextView widget, Spannable text) {
		editing().initialize(widget, text);
	}

	@Override
	public boolean onKeyDown(TextView widget, Spannable text, int keyCode, KeyEvent event) {
		return editing().onKeyDown(widget, text, keyCode, event);
	}

	@Override
	public boolean onKeyUp(TextView widget, Spannable text, int keyCode, KeyEvent event) {
		return editing().onKeyUp(widget, text, keyCode, event);
	}

	@Override
	public boolean onKeyOther(TextView widget, Spannable text, KeyEvent event) {
		return editing().onKeyOther(widget, text, event);
	}

	@Override
	public void onTakeFocus(TextView widget, Spannable text, int direction) {
		editing().onTakeFocus(widget, text, direction);
	}

	@Override
	public boolean onTrackballEvent(TextView widget, Spannable text, MotionEvent event) {
		return editing().onTrackballEvent(widget, text, event);
	}

	@Override
	public boolean onGenericMotionEvent(TextView widget, Spannable text, MotionEvent event) {
		return editing().onGenericMotionEvent(widget, text, event);
	}
}
