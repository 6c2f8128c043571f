/*
 * Publishes a global Application object to scripts, built once in initModule, holding the platform
 * "android", the app's version name and the app's language preference.
 */
package com.midavel.android.jscore.modules;

import android.content.pm.PackageManager;

import com.midavel.android.jscore.IJsModule;
import com.midavel.android.jscore.JsBaseContext;
import com.midavel.android.jscore.j2v8.J2V8BaseContext;
import com.eclipsesource.v8.V8Object;

/**
 * The app as scripts see it, the object Application: its platform, version and language.
 */
public class AppModule implements IJsModule {
	private final J2V8BaseContext context;

	public AppModule(J2V8BaseContext context) {
		this.context = context;
	}

	@Override
	public void initModule(JsBaseContext jsBaseContext) {
		String version;
		// A failed package lookup and a null versionName both give an empty string, so scripts
		// always read a string.
		try {
			version = context.getContext().getPackageManager().getPackageInfo(context.getContext().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			version = "";
		}
		String appVersion = version != null ? version : "";
		String language = context.getContext().mPref.getBitrixMobileLanguage();
		context.getJsContext().run(v8 -> {
			V8Object application = new V8Object(v8)
					.add("platform", "android")
					.add("version", appVersion)
					.add("language", language);
			v8.add("Application", application);
			// The global object keeps the value; only the Java handle is released here.
			application.release();
		});
	}

	@Override
	public void destroyModule() {
	}
}
