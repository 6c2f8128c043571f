package com.midavel.push;

import android.app.Activity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class BXGoogleServiceUtils {
	/**
	 * Whether Google Play services, which pushes come through, are there to use.
	 */
	public static boolean checkPlayServices(Activity activity) {
		// Any result except SUCCESS, including a needed update, counts as unavailable.
		return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS;
	}
}
