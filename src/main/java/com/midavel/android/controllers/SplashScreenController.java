/*
 * Drives the launch splash overlay and a separate popup loader, both found by id in the root view
 * of the SliderContext's topmost view. The context must be both a SliderContext and an Activity:
 * the constructor casts it to the first, and most methods cast it to the second so they can post
 * work with runOnUiThread. The splash image follows the screen orientation and is swapped on each
 * configuration change. show() does nothing while the controller is locked, until unlock() is
 * called.
 */
package com.midavel.android.controllers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.midavel.android.R;
import com.midavel.android.context.SliderContext;
import com.midavel.tools.view.BitrixProgressBar;

public class SplashScreenController {

	private final Context context;
	private final View topmostView;
	/**
	 * Starts locked on Android 12 (API level S) and newer, so on those versions the overlay can be
	 * shown only after unlock().
	 */
	private boolean locked = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
	private ViewGroup splashScreenView;
	private ImageView mImage;
	private BitrixProgressBar mProgress;
	private TextView mText;
	private TextView mPopupProgressText;
	private ViewGroup mPopupProgressContainer;

	public SplashScreenController(Context context) {
		this.context = context;
		SliderContext sliderContext = (SliderContext)context;
		topmostView = sliderContext.topmost().getRootView();
		splashScreenView = topmostView.findViewById(R.id.splash_screen);
		mImage = topmostView.findViewById(R.id.splash);
		mProgress = topmostView.findViewById(R.id.splashProgress);
		mText = topmostView.findViewById(R.id.splashText);
		mPopupProgressText = topmostView.findViewById(R.id.loadingText);
		mPopupProgressContainer = topmostView.findViewById(R.id.popupProgressContainer);
		mProgress.setColor(Color.WHITE);
		mImage.setImageResource(getBackgroundResourceId());

		// The popup views are optional in the layout, so every popup method checks the container
		// for null before touching it.
		if (mPopupProgressContainer != null) {
			// The popup loader takes the touches, so the views under it get none.
			mPopupProgressContainer.setOnTouchListener((v, e) -> true);
		}

		// onBackpressureDrop discards configuration events that arrive before the previous one is
		// handled, and each handled event reloads the orientation-specific image.
		sliderContext
				.onConfigurationChanged()
				.onBackpressureDrop()
				.subscribe(configuration -> rebuild());
	}

	public void showPopupLoader(String message) {
		// The visibility test runs on the calling thread, so a call while the loader is already
		// visible does nothing. A null or empty message falls back to the loading_webview string.
		if (mPopupProgressContainer != null && mPopupProgressContainer.getVisibility() == View.GONE) {
			((Activity)context).runOnUiThread(() -> {
				if (mPopupProgressContainer != null) {
					mPopupProgressContainer.setVisibility(View.VISIBLE);
					mPopupProgressText.setText(message == null || message.isEmpty() ?
							context.getString(R.string.loading_webview) :
							message);
				}
			});
		}
	}

	public void setPopupLoaderText(String message) {
		((Activity)context).runOnUiThread(() -> {
			if (mPopupProgressContainer != null) {
				mPopupProgressText.setText(message);
			}
		});
	}

	public void hidePopupLoader() {
		if (mPopupProgressContainer != null && mPopupProgressContainer.getVisibility() == View.VISIBLE) {
			((Activity)context).runOnUiThread(() -> {
				if (mPopupProgressContainer != null) {
					mPopupProgressContainer.setVisibility(View.GONE);
				}
			});
		}
	}

	public void show() {
		if (locked) {
			return;
		}

		// Text and progress start hidden each time the overlay appears, and setText and
		// showProgressBar reveal them later.
		if (!isShow()) {

			((Activity)context).runOnUiThread(() -> {
				mText.setVisibility(View.INVISIBLE);
				mProgress.setVisibility(View.INVISIBLE);
				splashScreenView.setVisibility(View.VISIBLE);
			});
		}
	}

	public void hide() {
		((Activity)context).runOnUiThread(() -> splashScreenView.setVisibility(View.GONE));
	}

	public void unlock() {
		locked = false;
	}

	public boolean isLock() {
		return locked;
	}

	private void rebuild() {
		((Activity)context).runOnUiThread(() -> mImage.setImageResource(getBackgroundResourceId()));
	}

	private @DrawableRes int getBackgroundResourceId() {
		// Orientation is read fresh on every call. For example, portrait yields
		// default_portrait_2x and landscape yields default_landscape_2x.
		return (new DisplayInfo((Activity)context)).isOrientationLandscape() ?
				R.drawable.default_landscape_2x :
				R.drawable.default_portrait_2x;
	}

	public boolean isShow() {
		return splashScreenView.getVisibility() == View.VISIBLE;
	}

	public void setText(@StringRes int s) {
		mText.post(() -> mText.setText(s));
		animateText();
	}

	public void setText(String s) {
		mText.post(() -> mText.setText(s));
		animateText();
	}


	public void setProgressColor(int color) {
		mText.post(() -> {
			mText.setTextColor(color);
			mProgress.setColor(color);
		});
	}

	/**
	 * This is posted after the text update on the same view queue, so the text is already set when
	 * it becomes visible. The fade-in starts only while the alpha is below 1.
	 */
	private void animateText() {
		mText.post(() -> {
			if (mText.getVisibility() != View.VISIBLE) {
				mText.setVisibility(View.VISIBLE);
			}
			if (mText.getAlpha() < 1.0f) {
				mText.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fadein_slow));
			}
		});
	}

	public void showProgressBar() {
		((Activity)context).runOnUiThread(() -> mProgress.setVisibility(View.VISIBLE));
	}
}
