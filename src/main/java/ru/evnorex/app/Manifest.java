/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package ru.evnorex.app;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE= "ru.evnorex.app.permission.C2D_MESSAGE";
	}
}
