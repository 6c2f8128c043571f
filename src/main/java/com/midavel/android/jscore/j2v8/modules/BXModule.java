/*
 * Installs a global BX object whose two methods call back into Java. getSession hands the script's
 * callback a session from Authorization once it comes, and getPushHistory wraps the stored pushes
 * of the current account for the given group.
 */
package com.midavel.android.jscore.j2v8.modules;

import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.accounts.UserAccount;
import com.midavel.android.auth.Authorization;
import com.midavel.android.jscore.IJsFunction;
import com.midavel.android.jscore.IJsModule;
import com.midavel.android.jscore.JsBaseContext;
import com.midavel.android.jscore.j2v8.J2V8BaseContext;
import com.midavel.android.jscore.j2v8.J2V8Function;
import com.midavel.android.jscore.j2v8.proxies.V8PushNotificationHistory;
import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;

/**
 * The portal's helpers for scripts, the object BX: getSession(callback) gives the callback the
 * session id for the portal's requests, and getPushHistory(group) the pushes kept for the group.
 */
public class BXModule implements IJsModule {
	private final J2V8BaseContext context;

	public BXModule(J2V8BaseContext context) {
		this.context = context;
	}

	@Override
	public void initModule(JsBaseContext jsBaseContext) {
		context.getJsContext().run(v8 -> {
			V8Object bx = new V8Object(v8);
			bx.registerJavaMethod((receiver, parameters) -> getSession(parameters), "getSession");
			bx.registerJavaMethod((receiver, parameters) -> getPushHistory(parameters), "getPushHistory");
			v8.add("BX", bx);
			// The global holds its own reference, so releasing this Java handle after v8.add
			// leaves BX reachable from scripts.
			bx.release();
		});
	}

	private Object getSession(V8Array parameters) {
		// The J2V8Function twins the callback so it outlives this call; it is destroyed right
		// after its one call.
		IJsFunction callback = new J2V8Function(context.getJsContext(), (V8Function) parameters.get(0));
		// The callback may run after getSession has returned, so the script gets the session only
		// through it.
		Authorization.getSession(context.getContext().mPref.getServer(), context.debuggerName, session -> {
			callback.call(session);
			callback.destroy();
		});
		return null;
	}

	private Object getPushHistory(V8Array parameters) {
		UserAccount account = AccountStorage.fromPreferences(context.getContext());
		// With no stored account, scripts get undefined rather than a history object.
		if (account == null) {
			return V8.getUndefined();
		}
		// The first argument, whatever its type, becomes the group name through String.valueOf.
		return new V8PushNotificationHistory(context, account.serverUrl.getHost(), account.login, String.valueOf(parameters.get(0)));
	}

	@Override
	public void destroyModule() {
	}
}
