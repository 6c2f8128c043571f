/* Stand-in for the Apache Cordova Android API: the served 10.1.1 lacks members this project calls, so this holds only the called members, written from the callers. */
package org.apache.cordova;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONException;

/**
 * Passes the activity's results and permission answers on to the plugin waiting for them.
 */
public class CordovaInterfaceImpl implements CordovaInterface {
	protected final Activity activity;
	private CordovaPlugin activityResultCallback;
	private int activityResultRequestCode = -1;

	public CordovaInterfaceImpl(Activity activity) {
		this.activity = activity;
	}

	@Override
	public Activity getActivity() {
		return activity;
	}

	@Override
	public void setActivityResultCallback(CordovaPlugin plugin) {
		activityResultCallback = plugin;
	}

	public void setActivityResultRequestCode(int requestCode) {
		activityResultRequestCode = requestCode;
	}

	/**
	 * @return whether a plugin took the result
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
		CordovaPlugin callback = activityResultCallback;
		if (callback == null || requestCode != activityResultRequestCode) {
			return false;
		}
		activityResultCallback = null;
		callback.onActivityResult(requestCode, resultCode, intent);
		return true;
	}

	public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
		CordovaPlugin callback = activityResultCallback;
		if (callback != null) {
			callback.onRequestPermissionResult(requestCode, permissions, grantResults);
		}
	}
}
