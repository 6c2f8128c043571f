package com.midavel.android.jscore.component;

/**
 * A component a script opens: its name, and the script that runs it.
 */
public class ComponentModel {
	/**
	 * Used in error messages and as the context's debugger name.
	 */
	public String name = "";
	/** A path being on the portal. */
	public String scriptUrl = "";
}
