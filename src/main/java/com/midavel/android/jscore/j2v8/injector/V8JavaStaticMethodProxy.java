/*
 * Lets scripts call one static Java method, passing the script's arguments in the order the array
 * holds them.
 */
package com.midavel.android.jscore.j2v8.injector;

import com.eclipsesource.v8.JavaCallback;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A static method of a Java class, called from scripts through the class's constructor.
 */
public class V8JavaStaticMethodProxy implements JavaCallback {
	private final Method method;

	public V8JavaStaticMethodProxy(Method method) {
		this.method = method;
	}

	public String getMethodName() {
		return method.getName();
	}

	@Override
	public Object invoke(V8Object receiver, V8Array parameters) {
		// Sized by the method's parameters: extra script arguments are dropped and missing ones
		// stay null, so a two-parameter method called with one argument gets null as its second.
		Object[] arguments = new Object[method.getParameterTypes().length];
		for (int i = 0; i < arguments.length && i < parameters.length(); i++) {
			arguments[i] = parameters.get(i);
		}
		try {
			return method.invoke(null, arguments);
		} catch (InvocationTargetException e) {
			// The method's own exception becomes the cause, not the reflection wrapper.
			throw new IllegalStateException(e.getCause());
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
