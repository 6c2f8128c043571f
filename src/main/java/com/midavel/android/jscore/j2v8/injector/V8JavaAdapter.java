package com.midavel.android.jscore.j2v8.injector;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * How a Java class shows itself to scripts.
 */
public class V8JavaAdapter {
	/**
	 * Marks what scripts see of a Java object: a method they can call, a V8Property field they
	 * read and write as a property of the same name, or a static method of the class.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target({ElementType.FIELD, ElementType.METHOD})
	public @interface jsexport {
	}
}
