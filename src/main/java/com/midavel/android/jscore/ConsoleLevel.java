package com.midavel.android.jscore;

/**
 * The levels of a script's console; the names are the console's methods.
 */
public enum ConsoleLevel {
	/**
	 * The names must stay as the console's methods are spelled.
	 */
	log,
	info,
	warn,
	error
}
