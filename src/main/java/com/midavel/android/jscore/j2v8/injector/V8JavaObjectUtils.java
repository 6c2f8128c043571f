package com.midavel.android.jscore.j2v8.injector;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Object;

public class V8JavaObjectUtils {
	/** The runtime of the object, whatever kind of object it is. */
	public static V8 getRuntimeOf(V8Object object) {
		// A V8 is itself a V8Object and is its own runtime.
		return object instanceof V8 ? (V8) object : object.getRuntime();
	}
}
