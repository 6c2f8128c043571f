/*
 * Holds two pairs of ARGB colours, one for the default look and one for the selected look.
 * setSelected applies one pair by tinting the background and colouring the name. The layout must
 * hold the tokenName and tokenAvatar views, and setSelected expects a background drawable.
 */
package com.midavel.android.posting_form.spannable_searchbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midavel.android.R;

/**
 * A token's chip, the layout "post_recipient_token": an avatar and a name, in its colours, which
 * change while it is selected.
 */
public class TokenView extends LinearLayout {
	/**
	 * These are used until the setters replace them. The setters don't repaint anything, so new
	 * colours show only at the next setSelected.
	 */
	private int defaultBackgroundColor = 0xffd6eaf8;
	private int defaultTextColor = 0xff1b4f72;
	private int selectedBackgroundColor = 0xff1b4f72;
	private int selectedTextColor = 0xffffffff;

	public TokenView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TextView getName() {
		return findViewById(R.id.tokenName);
	}

	/**
	 * This colour is not stored, so the next setSelected overwrites it with the default or the
	 * selected text colour.
	 */
	public void setName(String name, int textColor) {
		getName().setText(name);
		getName().setTextColor(textColor);
	}

	/** @param avatar null for none */
	public void setAvatar(Bitmap avatar) {
		ImageView view = findViewById(R.id.tokenAvatar);
		view.setImageBitmap(avatar);
		// GONE means a missing avatar takes no space in the chip.
		view.setVisibility(avatar != null ? View.VISIBLE : View.GONE);
	}

	public int getDefaultBackgroundColor() {
		return defaultBackgroundColor;
	}

	public void setDefaultBackgroundColor(int color) {
		defaultBackgroundColor = color;
	}

	public int getDefaultTextColor() {
		return defaultTextColor;
	}

	public void setDefaultTextColor(int color) {
		defaultTextColor = color;
	}

	public void setSelectedBackgroundColor(int color) {
		selectedBackgroundColor = color;
	}

	public void setSelectedTextColor(int color) {
		selectedTextColor = color;
	}

	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		getBackground().setTint(selected ? selectedBackgroundColor : defaultBackgroundColor);
		getName().setTextColor(selected ? selectedTextColor : defaultTextColor);
	}
}
