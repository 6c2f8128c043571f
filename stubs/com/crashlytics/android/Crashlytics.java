/*
 * Stand-in for the crash-report service's kit, which no registry serves: a plain class that
 * Fabric.with takes. Nothing is reported.
 */
package com.crashlytics.android;

public class Crashlytics {
}
