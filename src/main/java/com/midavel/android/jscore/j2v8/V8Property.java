package com.midavel.android.jscore.j2v8;

import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8Value;

/**
 * A property of a script object that native code reads and writes: the script sees the same
 * value. Used on the runtime thread only.
 */
public class V8Property<T> {
	private final V8Object owner;
	private final String name;

	public V8Property(V8Object owner, String name) {
		this.owner = owner;
		this.name = name;
	}

	@SuppressWarnings("unchecked")
	public T get() {
		return (T) owner.get(name);
	}

	public void set(T value) {
		if (value == null) {
			owner.addNull(name);
		} else if (value instanceof Integer) {
			owner.add(name, (Integer) value);
		} else if (value instanceof Double) {
			owner.add(name, (Double) value);
		} else if (value instanceof Boolean) {
			owner.add(name, (Boolean) value);
		} else if (value instanceof String) {
			owner.add(name, (String) value);
		} else {
			owner.add(name, (V8Value) value);
		}
	}

	/** Whether the property's value is of the type, one of V8Value's types. */
	public boolean isTypeOf(int type) {
		return owner.getType(name) == type;
	}

	public void release() {
		// This releases the owner handle the property was given; get and set cannot be used
		// afterwards.
		owner.release();
	}
}
