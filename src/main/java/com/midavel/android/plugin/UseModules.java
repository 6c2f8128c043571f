package com.midavel.android.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The modules whose actions a plugin offers besides its own.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface UseModules {
	/**
	 * Runtime retention lets these classes be read by reflection while the app runs.
	 */
	Class<? extends PluginModule>[] value();
}
