package com.midavel.android.jscore.j2v8;

import com.midavel.android.jscore.IJsFunction;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;

/**
 * A script function held for native code: a handle of its own, called on the runtime thread with
 * the arguments as V8Array.push takes them.
 */
public class J2V8Function implements IJsFunction {
	private final J2V8Context context;
	private V8Function function;

	public J2V8Function(J2V8Context context, V8Function function) {
		this.context = context;
		// The function gets a twin of its own, so it stays usable after the caller's handle is
		// released.
		this.function = function.twin();
	}

	@Override
	public void call(Object... args) {
		context.run(runtime -> {
			if (function != null) {
				V8Array parameters = new V8Array(runtime);
				for (Object arg : args) {
					parameters.push(arg);
				}
				function.call(null, parameters);
				// The arguments array is released after every call; only the function handle is
				// kept.
				parameters.release();
			}
		});
	}

	@Override
	public void destroy() {
		context.run(runtime -> {
			if (function != null) {
				function.release();
				// The handle is set to null so that a later call or a second destroy does nothing.
				function = null;
			}
		});
	}
}
