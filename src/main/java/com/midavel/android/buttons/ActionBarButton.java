/*
 * A header ImageButton built from fixed settings. Clicks go out through a PublishSubject. onDraw()
 * lets ImageButton draw first, then adds the WIDE text and the badge on top. Both of those share
 * textPaint, so each one sets its own colour, size and alignment before drawing.
 */
package com.midavel.android.buttons;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageButton;

import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * A header button: its icon, or its text in the WIDE format, with a red badge counter in the
 * corner when the counter is above zero.
 */
public class ActionBarButton extends ImageButton {
	public final ButtonSetting settings;
	private final PublishSubject<View> clicks = PublishSubject.create();
	private final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int badgeCounter;

	public ActionBarButton(Context context, ButtonSetting settings) {
		super(context);
		this.settings = settings;
		// This removes the platform's button background, so only the icon or the text shows.
		setBackground(null);
		setScaleType(ScaleType.CENTER_INSIDE);
		if (settings.format == ButtonSetting.Format.SMALL) {
			// 12 dp of padding on every side shrinks a SMALL icon within the button.
			int padding = (int) (12 * getResources().getDisplayMetrics().density);
			setPadding(padding, padding, padding, padding);
		}
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		textPaint.setTextSize(14 * getResources().getDisplayMetrics().density);
		// white text with a dark edge stays readable on light headers too (the gallery's)
		textPaint.setShadowLayer(2 * getResources().getDisplayMetrics().density, 0, 0, Color.DKGRAY);
		if (settings.format == ButtonSetting.Format.WIDE) {
			// The minimum width is the text width plus 24 dp, which is 12 dp on each side; text 60
			// px wide at density 2 gives 60 + 48 = 108 px.
			setMinimumWidth((int) (textPaint.measureText(settings.text) + 24 * getResources().getDisplayMetrics().density));
		} else if (settings.icon != null) {
			setImageBitmap(settings.icon);
		}
		// Every click is emitted, but a PublishSubject gives a late subscriber none of the earlier
		// clicks.
		setOnClickListener(clicks::onNext);
	}

	public Observable<View> onButtonClicked() {
		return clicks;
	}

	public void setBadgeCounter(int counter) {
		badgeCounter = counter;
		// invalidate() makes onDraw run again with the new count.
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float density = getResources().getDisplayMetrics().density;
		if (settings.format == ButtonSetting.Format.WIDE) {
			textPaint.setColor(Color.WHITE);
			// The size is reset on every draw because the badge below changes it to 10 dp.
			textPaint.setTextSize(14 * density);
			textPaint.setTextAlign(Paint.Align.CENTER);
			// The ascent is negative and the descent positive, so subtracting half their sum sets
			// the baseline where the glyphs centre on the middle of the height.
			canvas.drawText(settings.text, getWidth() / 2f, getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
		}
		// A count of zero or less shows no badge.
		if (badgeCounter > 0) {
			float radius = 8 * density;
			badgePaint.setColor(Color.RED);
			// The circle sits in the top-right corner, with its centre one radius in from the
			// right and top edges; at density 2 the radius is 16 px.
			canvas.drawCircle(getWidth() - radius, radius, radius, badgePaint);
			textPaint.setColor(Color.WHITE);
			textPaint.setTextSize(10 * density);
			textPaint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(String.valueOf(badgeCounter), getWidth() - radius, radius - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
		}
	}
}
