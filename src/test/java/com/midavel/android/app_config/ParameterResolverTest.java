/*
 * Applies server JSON to a fresh AppConfig through ParameterResolver and checks which layer
 * supplies each field.
 */
package com.midavel.android.app_config;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.googlecode.totallylazy.Option;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ParameterResolverTest {
	/**
	 * Each test builds a new AppConfig, so nothing set in one test leaks into another.
	 */
	private AppConfig resolve(String serverConfig) throws Exception {
		AppConfig config = new AppConfig();
		new ParameterResolver(RuntimeEnvironment.getApplication()).applyServerConfig(config, new JSONObject(serverConfig), Option.none());
		return config;
	}

	@Test
	public void serverBeatsAppWhichBeatsBase() throws Exception {
		AppConfig config = resolve("{\"slider\": {\"enable_right\": true}, \"controller_settings\": {\"title_color\": \"#00FF00\"}}");

		// The server JSON names neither offline nor the navigation bar, so these values must come
		// from the lower layers; only the slider and the title colour come from the server.
		assertEquals("mixed", config.offline.launchMode);
		assertEquals("index.html", config.offline.main);
		assertEquals(true, config.slider.enableRight);
		assertEquals(Color.GREEN, config.controllerSettings.titleColor);
		assertEquals(Color.parseColor("#2F3E4D"), config.controllerSettings.navigationBarBackground.color);
	}

	@Test
	public void missingValuesTakeDefaultsOnlyWhereAllowed() throws Exception {
		AppConfig config = resolve("{\"offline\": {\"right\": \"\"}, \"buttons\": {\"types\": {\"share\": \"close_page\"}}}");

		// With an empty offline right page and a share type of close_page, the test expects no bar
		// image, exactly four button types, and 48-pixel bitmaps for both menu and share.
		assertEquals(null, config.controllerSettings.navigationBarBackground.image);
		Bitmap menu = config.buttons.types.get("menu");
		assertEquals(48, menu.getWidth());
		assertEquals(48, config.buttons.types.get("share").getWidth());
		assertEquals(4, config.buttons.types.size());
	}
}
