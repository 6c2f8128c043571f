/*
 * Forwards a stack widget's script calls to the Listener given by setListener(Listener), which
 * must be set first. Buttons arrive as script objects; each becomes a pair of its JSON and an
 * IJsFunction wrapping its "callback" property, bound to the script context so a tap can call it
 * later. The setListener(V8Function) overload is a separate, script-facing call that registers one
 * event function.
 */
package com.midavel.android.jscore.j2v8.proxies;

import android.util.Pair;

import com.midavel.android.jscore.IJsFunction;
import com.midavel.android.jscore.component.stack_js_component.IJsStackProxy;
import com.midavel.android.jscore.j2v8.J2V8BaseContext;
import com.midavel.android.jscore.j2v8.J2V8Context;
import com.midavel.android.jscore.j2v8.J2V8Function;
import com.midavel.android.jscore.j2v8.J2V8Utils;
import com.midavel.android.jscore.j2v8.injector.V8JavaAdapter.jsexport;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * A stack widget's script object: its title, header buttons, floating button and listener. A
 * button is an object of the button settings whose "callback" function a tap calls.
 */
public class V8StackProxy implements IJsStackProxy {
	private final J2V8Context jsContext;
	private Listener listener;

	public V8StackProxy(J2V8BaseContext context) {
		jsContext = context.getJsContext();
	}

	@Override
	public void setListener(Listener listener) {
		this.listener = listener;
	}

	@jsexport
	public boolean isViewLoaded() {
		return listener.isViewLoaded();
	}

	@jsexport
	public void setTitle(String title) {
		listener.setTitle(title);
	}

	@jsexport
	public void setLeftButtons(V8Array buttons) {
		listener.setLeftButtons(buttons(buttons));
	}

	@jsexport
	public void setRightButtons(V8Array buttons) {
		listener.setRightButtons(buttons(buttons));
	}

	@jsexport
	public void clearButtons() {
		listener.clearButtons();
	}

	@jsexport
	public void setFloatingButton(V8Object button) {
		listener.setFloatingButton(button(button));
	}

	/** The function that gets the widget's events. */
	@jsexport
	public void setListener(V8Function function) {
		// A null function reaches the listener as null, clearing the script's event function.
		listener.setListener(function != null ? new J2V8Function(jsContext, function) : null);
	}

	/**
	 * Each element is cast to V8Object, so a non-object element throws ClassCastException. Order
	 * is kept: [{title:"A"},{title:"B"}] gives two pairs, A then B.
	 */
	private List<Pair<JSONObject, IJsFunction>> buttons(V8Array array) {
		List<Pair<JSONObject, IJsFunction>> buttons = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			buttons.add(button((V8Object) array.get(i)));
		}
		return buttons;
	}

	private Pair<JSONObject, IJsFunction> button(V8Object button) {
		Object callback = button.get("callback");
		// A callback that is missing or not a function gives a null function, while the JSON is
		// still built from the whole object.
		return new Pair<>(J2V8Utils.toJson(button), callback instanceof V8Function ? new J2V8Function(jsContext, (V8Function) callback) : null);
	}
}
