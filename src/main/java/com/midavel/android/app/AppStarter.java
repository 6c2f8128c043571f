package com.midavel.android.app;

import com.midavel.android.app_config.AppConfigInitializer;
import com.midavel.android.context.SliderContext;

import java.net.URL;

import org.json.JSONObject;

/**
 * Starts the interface from the portal's app map: the map becomes the activity's site map, its
 * "config" part is laid over the app's settings, and the interface is set up.
 */
public class AppStarter {
	public interface Callback {
		void onFinished(SiteMap.Status status);
	}

	private final SliderContext activity;

	public AppStarter(SliderContext activity) {
		this.activity = activity;
	}

	public void execute(URL server, JSONObject appmap, Callback callback) {
		SiteMap siteMap = new SiteMap(server, appmap);
		// Only a map with a main page is installed; otherwise nothing changes and the caller just
		// gets the status.
		if (siteMap.getStatus() == SiteMap.Status.SUCCESS) {
			// The order is map, then the portal's settings, then the interface.
			activity.siteMap.set(siteMap);
			new AppConfigInitializer(activity, activity.getAppConfig(), activity.mSplashController)
					.applyServerConfig(appmap.optJSONObject("config"));
			activity.setupInterface();
		}
		// Called in both cases, with the status that decided them.
		callback.onFinished(siteMap.getStatus());
	}
}
