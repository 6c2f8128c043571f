package com.midavel.android.buttons;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * An informer button in the header, whose icon changes with its counter.
 */
public class NoticeIconButton extends ActionBarButton {
	public NoticeIconButton(Context context, ButtonSetting settings) {
		super(context, settings);
	}

	/**
	 * Swaps the shown image for the given one as the counter changes.
	 */
	public void updateContentIcon(Bitmap icon) {
		setImageBitmap(icon);
	}
}
