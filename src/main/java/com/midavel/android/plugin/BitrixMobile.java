package com.midavel.android.plugin;

import com.googlecode.totallylazy.Pair;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * The app's plugin for its pages. Its actions are its own @JsAPI methods and its modules'; a
 * module is made on its first call and serves the plugin's page from then on.
 */
@UseModules({MenuModule.class, JavascriptEventModule.class})
public class BitrixMobile extends CordovaPlugin {
	private static final PublishSubject<String> notificationPageUrlSet = PublishSubject.create();
	private static final PublishSubject<Object> notificationPageRefresh = PublishSubject.create();

	private final Map<String, Pair<ActionMethodLoader.ActionMethodOrigin, ActionMethodLoader.ActionMethod>> actions = new HashMap<>();
	private final Map<Class<? extends PluginModule>, PluginModule> modules = new HashMap<>();

	public BitrixMobile() {
		List<Pair<ActionMethodLoader.ActionMethodOrigin, ActionMethodLoader.ActionMethod>> methods =
				new ActionMethodLoader(getClass()).loadActionMethods();
		for (Pair<ActionMethodLoader.ActionMethodOrigin, ActionMethodLoader.ActionMethod> method : methods) {
			actions.put(method.second().method.getName(), method);
		}
	}

	/** The URL of the notifications page, as the pages set it. */
	public static Observable<String> onNotificationPageUrlSet() {
		return notificationPageUrlSet;
	}

	/** The pages ask for the notifications page to load again. */
	public static Observable<Object> onNotificationPageRefresh() {
		return notificationPageRefresh;
	}

	@JsAPI(version = 3)
	public void setNotificationPageUrl(JSONArray args) throws JSONException {
		notificationPageUrlSet.onNext(args.getString(0));
	}

	@JsAPI(version = 3)
	public void refreshNotificationPage(JSONArray args) {
		notificationPageRefresh.onNext(args);
	}

	/**
	 * Runs the action and answers success; an action that fails answers its error.
	 */
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		Pair<ActionMethodLoader.ActionMethodOrigin, ActionMethodLoader.ActionMethod> found = actions.get(action);
		if (found == null) {
			return false;
		}
		ActionMethodLoader.ActionMethod method = found.second();
		try {
			method.method.setAccessible(true);
			method.method.invoke(found.first().isFromModule() ? module(found.first().getModuleClass()) : this, args);
			callbackContext.success();
		} catch (InvocationTargetException e) {
			callbackContext.error(String.valueOf(e.getCause()));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		return true;
	}

	private synchronized PluginModule module(Class<? extends PluginModule> moduleClass) throws ReflectiveOperationException {
		PluginModule module = modules.get(moduleClass);
		if (module == null) {
			Constructor<? extends PluginModule> constructor = moduleClass.getDeclaredConstructor(CordovaPlugin.class);
			constructor.setAccessible(true);
			module = constructor.newInstance(this);
			modules.put(moduleClass, module);
		}
		return module;
	}
}
