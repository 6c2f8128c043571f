/*
 * Installs a global console object with one method per ConsoleLevel constant, named after the
 * constant. Each method joins its arguments with spaces and logs the line at a priority chosen by
 * its level.
 */
package com.midavel.android.jscore.j2v8.modules;

import android.util.Log;

import com.midavel.android.jscore.ConsoleLevel;
import com.midavel.android.jscore.IJsModule;
import com.midavel.android.jscore.JsBaseContext;
import com.midavel.android.jscore.j2v8.J2V8BaseContext;
import com.midavel.android.jscore.j2v8.J2V8Utils;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;

/**
 * The scripts' console: console.log, info, warn and error write to the app's log under the tag
 * "JsConsole".
 */
public class ConsoleModule implements IJsModule {
	public static final String TAG = "JsConsole";
	private final J2V8BaseContext context;

	public ConsoleModule(J2V8BaseContext context) {
		this.context = context;
	}

	@Override
	public void initModule(JsBaseContext jsBaseContext) {
		context.getJsContext().run(v8 -> {
			V8Object console = new V8Object(v8);
			for (ConsoleLevel level : ConsoleLevel.values()) {
				// level is captured per iteration, so each method logs at its own level.
				console.registerJavaMethod((receiver, parameters) -> print(level, parameters), level.name());
			}
			v8.add("console", console);
			console.release();
		});
	}

	private Object print(ConsoleLevel level, V8Array parameters) {
		StringBuilder message = new StringBuilder();
		for (int i = 0; i < parameters.length(); i++) {
			Object value = parameters.get(i);
			// Script objects are turned into maps down to three levels deep, so an object prints
			// as its contents rather than as a handle; deeper objects stay handles.
			message.append(i > 0 ? " " : "").append(value instanceof V8Object && !((V8Object) value).isUndefined()
					? J2V8Utils.toMap((V8Object) value, 3) : value);
		}
		// error maps to Log.ERROR, warn to Log.WARN, and any other level to Log.INFO.
		int priority = level == ConsoleLevel.error ? Log.ERROR : level == ConsoleLevel.warn ? Log.WARN : Log.INFO;
		Log.println(priority, TAG, message.toString());
		return null;
	}

	@Override
	public void destroyModule() {
	}
}
