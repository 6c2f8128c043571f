package ru.evnorex.app;

import android.content.Context;

import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric leaves ApplicationInfo.nativeLibraryDir unset, so Fresco's native loader can't
 * start; its libraries aren't needed on the JVM.
 */
@Implements(SoLoader.class)
public class ShadowSoLoader {
	/**
	 * Does nothing, so the app starts without any native library being loaded.
	 */
	@Implementation
	public static void init(Context context, int flags) {
	}
}
