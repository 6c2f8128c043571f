/*
 * Forwards the scripts' page-manager calls to the Listener given by setListener, which must be set
 * before any script call, since listener is used without a check. Most open calls turn their V8
 * object into JSON with J2V8Utils.toJson and hand it on. openWidget instead turns its properties
 * into a map and wraps its two callback functions as IJsFunction objects bound to the script
 * context, so the listener can call them later.
 */
package com.midavel.android.jscore.j2v8.proxies;

import com.midavel.android.jscore.IJsFunction;
import com.midavel.android.jscore.IJsPageManagerProxy;
import com.midavel.android.jscore.j2v8.J2V8BaseContext;
import com.midavel.android.jscore.j2v8.J2V8Context;
import com.midavel.android.jscore.j2v8.J2V8Function;
import com.midavel.android.jscore.j2v8.J2V8Utils;
import com.midavel.android.jscore.j2v8.injector.V8JavaAdapter.jsexport;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;

/**
 * The scripts' PageManager object: its calls reach the listener with the scripts' objects as JSON
 * or maps, and their functions held for later calls.
 */
public class V8PageManagerProxy implements IJsPageManagerProxy {
	private final J2V8Context jsContext;
	private Listener listener;

	public V8PageManagerProxy(J2V8BaseContext context) {
		jsContext = context.getJsContext();
	}

	@Override
	public void setListener(Listener listener) {
		this.listener = listener;
	}

	@jsexport
	public void openPage(V8Object page) {
		listener.openPage(J2V8Utils.toJson(page));
	}

	@jsexport
	public void openWebComponent(V8Object page) {
		listener.openWebComponent(J2V8Utils.toJson(page));
	}

	@jsexport
	public void openList(V8Object list) {
		listener.openList(J2V8Utils.toJson(list));
	}

	@jsexport
	public void openComponent(String name, V8Object properties) {
		listener.openComponent(name, J2V8Utils.toJson(properties));
	}

	@jsexport
	public void openWidget(String name, V8Object properties, V8Function success, V8Function error) {
		// A null or undefined properties argument reaches the listener as null, not as an empty
		// map.
		listener.openWidget(name, properties == null || properties.isUndefined() ? null : J2V8Utils.toMap(properties, 32),
				function(success), function(error));
	}

	/**
	 * A missing callback stays null, so the listener can tell that none was given.
	 */
	private IJsFunction function(V8Function function) {
		return function != null ? new J2V8Function(jsContext, function) : null;
	}
}
