package com.midavel.push;

import android.app.IntentService;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;

/**
 * Gets the device's push token and keeps it in the default preferences under "token".
 */
public class BXGCMIntentService extends IntentService {
	public BXGCMIntentService() {
		super("BXGCMIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			// Tasks.await blocks, which is allowed here because onHandleIntent runs on a worker
			// thread. On failure the earlier stored token stays.
			String token = Tasks.await(FirebaseInstanceId.getInstance().getInstanceId()).getToken();
			PreferenceManager.getDefaultSharedPreferences(this).edit().putString("token", token).apply();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
