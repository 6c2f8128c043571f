/* Stand-in for the Apache Cordova Android API: the served 10.1.1 lacks members this project calls, so this holds only the called members, written from the callers. */
package org.apache.cordova;

import android.app.Activity;

/**
 * What plugins get from the activity that hosts them.
 */
public interface CordovaInterface {
	Activity getActivity();
}
