/*
 * Base class for the places a read value is written. It carries the field's Param, its dotted id,
 * the class the value is read as, and its group. Subclasses decide the target, either an object
 * field or a dictionary key.
 */
package com.midavel.android.app_config;

/**
 * Where a parameter's value is written.
 */
abstract class Binding {
	final Param description;
	final String id;
	final Class valueClass;
	final ParameterGroup group;

	Binding(Param description, String id, Class valueClass, ParameterGroup group) {
		this.description = description;
		this.id = id;
		this.valueClass = valueClass;
		this.group = group;
	}

	String id() {
		return id;
	}

	Param description() {
		return description;
	}

	abstract void write(Object value);

	@Override
	public String toString() {
		// The result reads, for example, "config.slider.enable_left -> ObjectFieldBinding
		// (boolean)".
		return String.format("%s -> %s (%s)", id, getClass().getSimpleName(), valueClass.getSimpleName());
	}
}
