/* Stand-in for the Apache Cordova Android API: the served 10.1.1 lacks members this project calls, so this holds only the called members, written from the callers. */
package org.apache.cordova;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONException;

/**
 * The activity's side of the plugins. None of this app's plugins starts an activity or asks for
 * a permission, so the results the activity passes on have no plugin to go to.
 */
public class CordovaInterfaceImpl implements CordovaInterface {
	protected final Activity activity;

	public CordovaInterfaceImpl(Activity activity) {
		this.activity = activity;
	}

	@Override
	public Activity getActivity() {
		return activity;
	}

	/**
	 * The request code of the activity started last, whose result may belong to a plugin.
	 */
	public void setActivityResultRequestCode(int requestCode) {
	}

	/**
	 * @return whether a plugin took the result
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Always false; Cordova routes the result to the plugin awaiting it.
		return false;
	}

	public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
	}
}
