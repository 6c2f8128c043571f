package com.midavel.android.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an action that page script can call on the plugin; the action's name is the method's.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JsAPI {
	/** How the call's arguments reach the method. */
	enum DeserializeArguments {
		/** The method takes the arguments array as it is. */
		NO
	}

	/** The API version that brought the action. */
	int version();

	/**
	 * NO is the only choice, so every action gets the raw arguments array.
	 */
	DeserializeArguments deserializeArguments() default DeserializeArguments.NO;
}
