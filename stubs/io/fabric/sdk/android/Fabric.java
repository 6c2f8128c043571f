/*
 * Stand-in for the Fabric kit host of the crash and usage report services, which no registry
 * serves: with() only marks it started.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
	private static boolean initialized;

	public static void with(Context context, Object... kits) {
		initialized = true;
	}

	public static boolean isInitialized() {
		return initialized;
	}
}
