package com.midavel.android.jscore.j2v8.injector;

/**
 * Adds to what a Java class's script constructor does.
 */
public interface V8JavaClassInterceptor {
	/** Script run in the constructor after the Java object is made, with this as the new object. */
	String getConstructorScriptBody();
}
