/*
 * Each chip is an ImageSpan over one placeholder character, and its bitmap is drawn from the view
 * the subclass supplies. The objects list follows the chips. addObject adds to it, and a text
 * watcher removes from it. Before each edit, the watcher collects the chips that lie in the
 * replaced range. After the edit, it removes their spans, drops their objects and tells the
 * listener. Because removeObject and clear only edit the text, they rely on that watcher for the
 * rest of the work.
 */
package com.midavel.android.posting_form.spannable_searchbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;

/**
 * A text field that holds objects as chips before the text typed after them. A chip is the view
 * getViewForObject draws, over one placeholder character; deleting that character removes the
 * object.
 */
public abstract class TokenCompleteTextView<T> extends EditText {
	public interface TokenListener<T> {
		void onTokenAdded(T token);

		void onTokenRemoved(T token);
	}

	/**
	 * The Unicode object replacement character, which each chip's image covers.
	 */
	private static final String PLACEHOLDER = "\uFFFC";

	/** The chip of one object. */
	private class TokenSpan extends ImageSpan {
		final T object;

		TokenSpan(T object, BitmapDrawable drawable) {
			super(drawable);
			this.object = object;
		}
	}

	/**
	 * Objects in the order they were added. getObjects hands out this list itself, not a copy.
	 */
	private final ArrayList<T> objects = new ArrayList<>();
	private TokenListener<T> tokenListener;
	/**
	 * Filled by beforeTextChanged and drained by afterTextChanged during the same edit.
	 */
	private final ArrayList<TokenSpan> deleted = new ArrayList<>();

	public TokenCompleteTextView(Context context) {
		super(context);
		init();
	}

	public TokenCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TokenCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	protected abstract View getViewForObject(T object);

	private void init() {
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// count is 0 for a pure insertion, so typing collects nothing. Deleting the
				// placeholder at 3 looks up spans in 3 to 4.
				if (count > 0 && s instanceof Spanned) {
					for (TokenSpan span : ((Spanned) s).getSpans(start, start + count, TokenSpan.class)) {
						deleted.add(span);
					}
				}
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The list is copied and cleared first. A listener that edits the text re-enters
				// this watcher, and it then fills a fresh list instead of the one being looped
				// over.
				ArrayList<TokenSpan> removed = new ArrayList<>(deleted);
				deleted.clear();
				for (TokenSpan span : removed) {
					s.removeSpan(span);
					// The listener is told only when the object was still listed. Only the first
					// equal entry is removed.
					if (objects.remove(span.object) && tokenListener != null) {
						tokenListener.onTokenRemoved(span.object);
					}
				}
			}
		});
	}

	public void setTokenListener(TokenListener<T> tokenListener) {
		this.tokenListener = tokenListener;
	}

	public ArrayList<T> getObjects() {
		return objects;
	}

	/** The text typed after the chips. */
	public String typedText() {
		// Every placeholder is dropped, not just leading ones, and then the text is trimmed.
		return getText().toString().replace(PLACEHOLDER, "").trim();
	}

	/**
	 * Adds the object's chip after the others; the typed text goes.
	 *
	 * @param text the object's name, which its chip shows
	 */
	public void addObject(T object, String text) {
		Editable editable = getText();
		int end = tokensEnd();
		// Deletes whatever follows the last chip. With two chips at 0 to 2 and "ab" typed, this is
		// delete(2, 4). That edit holds no chip, so the watcher removes nothing.
		editable.delete(end, editable.length());
		editable.append(PLACEHOLDER);
		// EXCLUSIVE_EXCLUSIVE keeps text typed next to the chip out of its span.
		editable.setSpan(new TokenSpan(object, draw(getViewForObject(object))), end, end + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		objects.add(object);
		setSelection(editable.length());
		if (tokenListener != null) {
			tokenListener.onTokenAdded(object);
		}
	}

	public void removeObject(T object) {
		Editable editable = getText();
		for (TokenSpan span : editable.getSpans(0, editable.length(), TokenSpan.class)) {
			if (span.object.equals(object)) {
				// The deletion passes through the watcher, which drops the object and tells the
				// listener. Every chip whose object is equal is deleted.
				editable.delete(editable.getSpanStart(span), editable.getSpanEnd(span));
			}
		}
	}

	/** Removes every chip and the typed text, without telling the listener. */
	public void clear() {
		TokenListener<T> listener = tokenListener;
		// With no listener set, the watcher's removals during the clear send no callbacks.
		// objects.clear then empties whatever is left.
		tokenListener = null;
		getText().clear();
		objects.clear();
		tokenListener = listener;
	}

	private int tokensEnd() {
		int end = 0;
		Editable editable = getText();
		for (TokenSpan span : editable.getSpans(0, editable.length(), TokenSpan.class)) {
			// The end of the furthest chip, or 0 when there are no chips.
			end = Math.max(end, editable.getSpanEnd(span));
		}
		return end;
	}

	private BitmapDrawable draw(View view) {
		// UNSPECIFIED lets the detached view take the size it wants.
		view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		// createBitmap rejects a width or height of zero, so an empty view still gets a 1 by 1
		// bitmap.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
		// ImageSpan sizes the chip from the drawable's bounds, so they match the bitmap.
		drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
		return drawable;
	}
}
