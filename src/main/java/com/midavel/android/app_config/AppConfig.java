/*
 * Holds the settings tree, where each @Param name is joined onto its parent's id to make a dotted
 * id. The values are written into these fields by reflection, and valueClass picks how a field's
 * text is read. Observers are told after each apply through notifyConfigurationChanged().
 * createBackgroundConsideringLargeScreens() chooses between the two images and the colour of a
 * background group.
 */
package com.midavel.android.app_config;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's settings. The fields are filled from raw base_settings, then raw app_settings, then
 * the "config" part of the portal's app map, each overriding the one before.
 */
public class AppConfig {
	public interface ConfigurationObserver {
		void onAppConfigChanged();
	}

	public static class Offline {
		/** "online", "offline" or "mixed". */
		@Param(name = "launch_mode")
		public String launchMode;
		/** The local files of the main page and the drawers. */
		@Param(name = "main")
		public String main;
		@Param(name = "left")
		public String left;
		@Param(name = "right")
		public String right;
	}

	public static class Slider {
		@Param(name = "enable_left")
		public boolean enableLeft;
		@Param(name = "enable_right")
		public boolean enableRight;
	}

	public static class ControllerSettings {
		public static class NavigationBarBackground {
			/**
			 * valueClass Color makes the text go through the colour reader into this int, rather
			 * than being read as an integer.
			 */
			@Param(name = "color", valueClass = Color.class)
			public int color;
			/**
			 * With no default, the bitmap stays null unless a source sets it, so the background
			 * falls back to the colour.
			 */
			@Param(name = "image", hasDefaultValue = false)
			public Bitmap image;
			@Param(name = "image_large", hasDefaultValue = false)
			public Bitmap imageLarge;
		}

		public static class ToolbarBackground {
			@Param(name = "color", valueClass = Color.class)
			public int color;
			@Param(name = "image", hasDefaultValue = false)
			public Bitmap image;
			@Param(name = "image_large", hasDefaultValue = false)
			public Bitmap imageLarge;
		}

		@Param(name = "navigation_bar_background")
		public NavigationBarBackground navigationBarBackground;
		@Param(name = "toolbar_background")
		public ToolbarBackground toolbarBackground;
		@Param(name = "title_color", valueClass = Color.class)
		public int titleColor;
		@Param(name = "detail_title_color", valueClass = Color.class)
		public int detailTitleColor;
	}

	public static class Buttons {
		/** Button icons by button type. */
		@Param(name = "types", valueClass = Bitmap.class)
		public Dictionary<Bitmap> types;
	}

	@Param(name = "offline")
	public Offline offline;
	@Param(name = "slider")
	public Slider slider;
	@Param(name = "controller_settings")
	public ControllerSettings controllerSettings;
	@Param(name = "buttons")
	public Buttons buttons;

	/**
	 * Iteration runs over a snapshot, so an observer may unregister itself inside
	 * onAppConfigChanged without breaking the loop.
	 */
	private final List<ConfigurationObserver> observers = new CopyOnWriteArrayList<>();

	public void registerConfigurationObserver(ConfigurationObserver observer) {
		observers.add(observer);
	}

	public void unregisterConfigurationObserver(ConfigurationObserver observer) {
		observers.remove(observer);
	}

	/**
	 * This is package-private; AppConfigInitializer calls it after the settings are filled.
	 */
	void notifyConfigurationChanged() {
		for (ConfigurationObserver observer : observers) {
			observer.onAppConfigChanged();
		}
	}

	/**
	 * The large image on a large screen, else the image, else the colour.
	 */
	public static Drawable createBackgroundConsideringLargeScreens(Context context, int color, Bitmap image, Bitmap imageLarge) {
		// The mask isolates the size bits of screenLayout, so both LARGE and XLARGE screens count
		// as large.
		boolean largeScreen = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				>= Configuration.SCREENLAYOUT_SIZE_LARGE;
		// For example, a small screen with both images gets image, a large screen without
		// imageLarge also gets image, and with neither image the result is a ColorDrawable of
		// color.
		Bitmap bitmap = largeScreen && imageLarge != null ? imageLarge : image;
		return bitmap != null ? new BitmapDrawable(context.getResources(), bitmap) : new ColorDrawable(color);
	}
}
