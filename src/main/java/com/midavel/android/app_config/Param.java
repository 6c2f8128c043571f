package com.midavel.android.app_config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a settings field. Its id is the parent's id and the name, joined by a dot. A field whose
 * value class has an adapter takes a value; any other field holds a nested settings object.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
@interface Param {
	/**
	 * One segment of the dotted id, e.g. "enable_left" under "slider" gives
	 * config.slider.enable_left.
	 */
	String name();

	/** Parameters of one group are dropped together; empty gives the field a group of its own. */
	String group() default "";

	/** The class the value is read as, when it isn't the field's type. */
	Class valueClass() default void.class;

	/** The id of a parameter that replaces this one when both have values. */
	String overriddenBy() default "";

	/** The id of a parameter that makes this one's group obsolete. */
	String deprecatedBy() default "";

	/** The id whose value this one takes when it has none. */
	String fallback() default "";

	/** Whether a field left without a value gets the adapter's default. */
	boolean hasDefaultValue() default true;
}
