/*
 * Resolves the classes a subclass binds to the two type parameters. It walks from the runtime
 * class up through its generic superclasses and records each type variable's argument until it
 * reaches the pair class. Arguments that are themselves variables, bound lower in the chain, are
 * replaced along the way, so bindings passed through generic intermediate subclasses still
 * resolve.
 */
package com.midavel.tools.reflection;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.HashMap;
import java.util.Map;

/**
 * Gives a subclass the classes bound to its two type parameters, read from the subclass's
 * declaration. A parameter the declarations leave open reads as Object.
 */
public abstract class GenericParameterPair<First, Second> {
	protected Class getFirst() {
		return typeArgument(getClass(), GenericParameterPair.class, 0);
	}

	protected Class getSecond() {
		return typeArgument(getClass(), GenericParameterPair.class, 1);
	}

	static Class typeArgument(Class cls, Class generic, int index) {
		Map<TypeVariable, Type> bindings = new HashMap<>();
		for (Type type = cls; type != null; ) {
			Class raw = (Class) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
			if (type instanceof ParameterizedType) {
				Type[] arguments = ((ParameterizedType) type).getActualTypeArguments();
				TypeVariable[] variables = raw.getTypeParameters();
				for (int i = 0; i < variables.length; i++) {
					// An argument that is a variable already bound further down is replaced by
					// that binding. Example: with B extends A<Integer> and A<T> extends
					// GenericParameterPair<String, T>, T maps to Integer at A<Integer>, then
					// Second maps to Integer and First to String.
					bindings.put(variables[i], bindings.getOrDefault(arguments[i], arguments[i]));
				}
			}
			if (raw == generic) {
				// A raw superclass declaration records no binding, so get returns null and toClass
				// turns it into Object; an unbound variable or wildcard also ends as Object.
				return toClass(bindings.get(raw.getTypeParameters()[index]));
			}
			type = raw.getGenericSuperclass();
		}
		// Reached only when generic is not among the superclasses of cls.
		return Object.class;
	}

	private static Class toClass(Type type) {
		if (type instanceof Class) {
			return (Class) type;
		} else if (type instanceof ParameterizedType) {
			return (Class) ((ParameterizedType) type).getRawType();
		} else if (type instanceof GenericArrayType) {
			// A generic array such as List<String>[] becomes the class of a zero-length array of
			// its component's class, here List[].
			return java.lang.reflect.Array.newInstance(toClass(((GenericArrayType) type).getGenericComponentType()), 0).getClass();
		}
		return Object.class;
	}
}
