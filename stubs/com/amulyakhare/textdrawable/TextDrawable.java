/* Stand-in for the TextDrawable letter-avatar library, which no registry here serves: only the members this project calls, written from its callers. */
package com.amulyakhare.textdrawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * A round drawable in one colour with a short text centred on it.
 */
public class TextDrawable extends Drawable {
	private final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final String text;

	private TextDrawable(Builder builder, String text, int color) {
		this.text = builder.toUpperCase ? text.toUpperCase() : text;
		shapePaint.setColor(color);
		textPaint.setColor(builder.textColor);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTypeface(builder.bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
	}

	public static IShapeBuilder builder() {
		return new Builder();
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		canvas.drawOval(bounds.left, bounds.top, bounds.right, bounds.bottom, shapePaint);
		textPaint.setTextSize(Math.min(bounds.width(), bounds.height()) / 2f);
		float baseline = bounds.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2;
		canvas.drawText(text, bounds.exactCenterX(), baseline, textPaint);
	}

	@Override
	public void setAlpha(int alpha) {
		shapePaint.setAlpha(alpha);
		textPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		shapePaint.setColorFilter(colorFilter);
		textPaint.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	/**
	 * Only upper case, text colour and bold can be set in this stub. The library's config builder
	 * also takes width, height, font, font size and border settings, and this stub has none of
	 * them.
	 */
	public interface IConfigBuilder {
		IConfigBuilder toUpperCase();

		IConfigBuilder textColor(int color);

		IConfigBuilder bold();

		IShapeBuilder endConfig();
	}

	public interface IShapeBuilder {
		IConfigBuilder beginConfig();

		TextDrawable buildRound(String text, int color);
	}

	private static class Builder implements IConfigBuilder, IShapeBuilder {
		private boolean toUpperCase;
		private boolean bold;
		private int textColor = Color.WHITE;

		@Override
		public IConfigBuilder beginConfig() {
			return this;
		}

		@Override
		public IConfigBuilder toUpperCase() {
			toUpperCase = true;
			return this;
		}

		@Override
		public IConfigBuilder textColor(int color) {
			textColor = color;
			return this;
		}

		@Override
		public IConfigBuilder bold() {
			bold = true;
			return this;
		}

		@Override
		public IShapeBuilder endConfig() {
			return this;
		}

		@Override
		public TextDrawable buildRound(String text, int color) {
			return new TextDrawable(this, text, color);
		}
	}
}
