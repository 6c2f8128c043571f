package com.midavel.android.app_config;

import android.content.Context;

import com.midavel.android.controllers.SplashScreenController;
import com.googlecode.totallylazy.Option;

import org.json.JSONObject;

/**
 * Fills the app's settings and tells their observers.
 */
public class AppConfigInitializer {
	private final Context context;
	private final AppConfig config;
	private final SplashScreenController splash;

	public AppConfigInitializer(Context context, AppConfig config, SplashScreenController splash) {
		this.context = context;
		this.config = config;
		this.splash = splash;
	}

	/**
	 * The settings the app ships with, raw base_settings and app_settings.
	 */
	public void applyAppPreset() {
		// An empty object adds no portal values, so only the shipped settings are applied.
		applyServerConfig(new JSONObject());
	}

	/**
	 * The shipped settings with the portal's on top; the splash shows its spinner meanwhile.
	 *
	 * @param serverConfig null when the portal gives none
	 */
	public void applyServerConfig(JSONObject serverConfig) {
		// The spinner is shown before the fill starts.
		splash.showProgressBar();
		new ParameterResolver(context).applyServerConfig(
				config, serverConfig != null ? serverConfig : new JSONObject(), Option.none());
		// Called after the fill, so observers see the finished settings.
		config.notifyConfigurationChanged();
	}
}
