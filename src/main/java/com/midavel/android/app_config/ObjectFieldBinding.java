/*
 * Writes a read value into a settings object's field by reflection.
 */
package com.midavel.android.app_config;

import java.lang.reflect.Field;

/**
 * Writes the value into a field of a settings object.
 */
class ObjectFieldBinding extends Binding {
	private final Object target;
	private final Field field;

	ObjectFieldBinding(Param description, String id, Class valueClass, ParameterGroup group, Object target, Field field) {
		super(description, id, valueClass, group);
		this.target = target;
		this.field = field;
	}

	@Override
	void write(Object value) {
		try {
			// Needed so that non-public fields can be written; a value the field's type can't hold
			// makes set() throw IllegalArgumentException, which is not caught here.
			field.setAccessible(true);
			field.set(target, value);
		} catch (IllegalAccessException e) {
			// An access failure is turned into an unchecked exception.
			throw new RuntimeException(e);
		}
	}
}
