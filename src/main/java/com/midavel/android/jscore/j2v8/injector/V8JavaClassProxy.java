package com.midavel.android.jscore.j2v8.injector;

import com.midavel.android.jscore.j2v8.J2V8BaseContext;
import com.midavel.android.jscore.j2v8.V8Property;
import com.eclipsesource.v8.JavaCallback;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A Java class as scripts see it. Called as a script constructor, it makes the Java object, with
 * the context and the script's arguments when the class takes them, and attaches it to the new
 * script object: the @jsexport methods become its methods and the @jsexport V8Property fields
 * its properties.
 */
public class V8JavaClassProxy implements JavaCallback {
	private final Class<?> javaClass;
	private final V8JavaClassInterceptor interceptor;
	private final J2V8BaseContext context;

	public V8JavaClassProxy(Class<?> javaClass, V8JavaClassInterceptor interceptor, J2V8BaseContext context) {
		this.javaClass = javaClass;
		this.interceptor = interceptor;
		this.context = context;
	}

	public V8JavaClassInterceptor getInterceptor() {
		return interceptor;
	}

	public List<V8JavaStaticMethodProxy> getStaticMethods() {
		List<V8JavaStaticMethodProxy> methods = new ArrayList<>();
		for (Method method : javaClass.getMethods()) {
			if (Modifier.isStatic(method.getModifiers()) && method.isAnnotationPresent(V8JavaAdapter.jsexport.class)) {
				methods.add(new V8JavaStaticMethodProxy(method));
			}
		}
		return methods;
	}

	@Override
	public Object invoke(V8Object receiver, V8Array parameters) {
		// With no parameters, the argument array is empty.
		Object[] arguments = new Object[parameters != null ? parameters.length() : 0];
		for (int i = 0; i < arguments.length; i++) {
			arguments[i] = parameters.get(i);
		}
		// receiver is the object new made. Returning null keeps it as the result of new, since
		// null is not an object.
		attachJavaObjectToJsObject(create(arguments), receiver);
		return null;
	}

	private Object create(Object[] arguments) {
		try {
			// Constructors are tried in getConstructors order, which is unspecified, and the first
			// that fits either form wins. If neither fits, the public no-argument constructor is
			// used.
			for (Constructor<?> constructor : javaClass.getConstructors()) {
				Class<?>[] types = constructor.getParameterTypes();
				if (types.length == 2 && types[0].isInstance(context) && types[1] == Object[].class) {
					return constructor.newInstance(context, arguments);
				}
				if (types.length == 1 && types[0].isInstance(context)) {
					return constructor.newInstance(context);
				}
			}
			return javaClass.getConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot make " + javaClass.getName(), e);
		}
	}

	/**
	 * @return the id the object is known by, kept in its script object's "__javaId"
	 */
	public String attachJavaObjectToJsObject(Object javaObject, V8Object jsObject) {
		for (Field field : javaObject.getClass().getFields()) {
			if (field.isAnnotationPresent(V8JavaAdapter.jsexport.class) && field.getType() == V8Property.class) {
				try {
					// Each field gets its own twin, so releasing one property releases neither the
					// script object nor the other properties.
					field.set(javaObject, new V8Property<>(jsObject.twin(), field.getName()));
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		for (Method method : javaObject.getClass().getMethods()) {
			if (!Modifier.isStatic(method.getModifiers()) && method.isAnnotationPresent(V8JavaAdapter.jsexport.class)) {
				// Overloads share a name, so scripts reach the one registered last under that
				// name.
				jsObject.registerJavaMethod(javaObject, method.getName(), method.getName(), method.getParameterTypes());
			}
		}
		// The class here is the proxy's class. For example, V8AjaxProxy gives "V8AjaxProxy_"
		// followed by 32 hex digits.
		String id = javaClass.getSimpleName() + "_" + UUID.randomUUID().toString().replace("-", "");
		jsObject.add("__javaId", id);
		return id;
	}
}
