package com.midavel.android.plugin;

import android.os.Bundle;
import android.view.View;

import com.midavel.android.App;
import com.midavel.android.AppActivity;
import com.midavel.android.buttons.ActionBarButton;
import com.midavel.android.buttons.ButtonSetting;
import com.midavel.android.buttons.CustomButtonFactory;
import com.midavel.android.gallery.BXGalleryPagerFragment;
import com.midavel.android.gallery.BXGalleryPagerFragment.Photo;
import com.midavel.android.jscore.component.ComponentModel;
import com.midavel.android.lists.JsonListBuilder;
import com.midavel.android.navigation.Page;
import com.midavel.android.posting_form.PostingForm;
import com.midavel.android.web.WebUtils;
import com.midavel.android.web.WebViewPage;
import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.Pair;
import com.jsoniter.JsonIterator;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * The app's plugin for its pages. Its actions are its own @JsAPI methods and its modules'; a
 * module is made on its first call and serves the plugin's page from then on.
 */
@UseModules({MenuModule.class, JavascriptEventModule.class})
public class BitrixMobile extends CordovaPlugin {
	// These are static, so every plugin instance and page shares them. Only subscribers present at
	// the time get an event.
	private static final PublishSubject<String> notificationPageUrlSet = PublishSubject.create();
	private static final PublishSubject<Object> notificationPageRefresh = PublishSubject.create();
	private static final PublishSubject<JSONObject> sendDataToForm = PublishSubject.create();

	// Actions are keyed by method name alone, so a later method with the same name replaces the
	// earlier one.
	private final Map<String, Pair<ActionMethodLoader.ActionMethodOrigin, ActionMethodLoader.ActionMethod>> actions = new HashMap<>();
	// Each plugin instance makes its own modules.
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

	/** Data a page sends to the open posting form, such as the recipients it chose. */
	public static Observable<JSONObject> onSendDataToForm() {
		return sendDataToForm;
	}

	@JsAPI(version = 3)
	public void sendDataToForm(JSONArray args) throws JSONException {
		sendDataToForm.onNext(args.getJSONObject(0));
	}

	/**
	 * Opens the posting form over the page: [initial data, submit callback, cancel callback].
	 * The form's data goes back to the page's callback; the cancel callback is optional.
	 */
	@JsAPI(version = 3)
	public void openPostForm(JSONArray args) throws JSONException {
		AppActivity activity = (AppActivity) cordova.getActivity();
		String submitCallback = args.getString(1);
		// A missing or empty cancel callback leaves the form with no cancel listener.
		String cancelCallback = args.optString(2, "");
		// The form opens on the current navigator's level, not looked up from the calling page.
		String level = activity.getNavigatorStack().getCurrentNavigator().getLevel();
		PostingForm form = new PostingForm();
		Bundle arguments = new Bundle();
		// The initial data is passed as JSON text. A missing first argument throws JSONException.
		arguments.putString(PostingForm.ARGUMENT_INITIAL_DATA, args.get(0).toString());
		form.setArguments(arguments);
		form.initContext(activity, level);
		form.setOnSubmitListener(data -> WebUtils.executeBxCallback(webView, "app", submitCallback, data));
		if (!cancelCallback.isEmpty()) {
			form.setOnCancelListener(data -> WebUtils.executeBxCallback(webView, "app", cancelCallback, data));
		}
		activity.getNavigator(level).addPage(form.asPage());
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
	 * The page's right header buttons: [[{"type" or "name", "eventName", "badgeCode"}, ...]]. A
	 * tap posts the button's event to the pages.
	 */
	@JsAPI(version = 3)
	public void setRightButtons(JSONArray args) throws JSONException {
		AppActivity activity = (AppActivity) cordova.getActivity();
		JSONArray buttons = args.getJSONArray(0);
		List<View> views = new ArrayList<>();
		for (int i = 0; i < buttons.length(); i++) {
			ButtonSetting setting = new ButtonSetting(buttons.getJSONObject(i));
			ActionBarButton button = new CustomButtonFactory(activity).getButtonFromSettings(setting);
			button.onButtonClicked()
					.throttleFirst(1000, TimeUnit.MILLISECONDS)
					.subscribe(view -> JavascriptEventModule.postButtonClickEvent(activity, setting.eventName));
			views.add(button);
		}
		// Without a calling page the buttons are built but never shown. An empty array removes the
		// buttons.
		callingPage()
				.each(page -> {
					page.setRightButton(views.isEmpty() ? Option.none() : Option.some(views));
					return page;
				});
	}

	/**
	 * Opens a JavaScript component for the page: [name, properties], as PageManager.openComponent
	 * takes them. A component without a script answers the manager's error.
	 */
	@JsAPI(version = 3)
	public void openComponent(JSONArray args) throws JSONException {
		AppActivity activity = (AppActivity) cordova.getActivity();
		JSONObject properties = args.optJSONObject(1);
		ComponentModel model = properties != null ? JsonIterator.deserialize(properties.toString(), ComponentModel.class) : new ComponentModel();
		// The name argument overrides any name in the properties.
		model.name = args.getString(0);
		String error = ((App) activity.getApplicationContext()).getJsComponentManager()
				.includeComponent(activity, model, callingPage().get().getNavigatorLevel());
		if (!error.isEmpty()) {
			throw new IllegalArgumentException(error);
		}
	}

	/**
	 * Opens a native list from its JSON description over the page: [list]. The items the user
	 * chooses go to the list's callback in the page.
	 */
	@JsAPI(version = 3)
	public void openList(JSONArray args) throws JSONException {
		WebViewPage page = callingPage().get();
		new JsonListBuilder(args.getJSONObject(0), (AppActivity) cordova.getActivity(), Option.some(page.getFragment()), page.getNavigatorLevel())
				.createList()
				.show();
	}

	/** Opens the photo viewer over the page: [[{url, preview}, ...]]. */
	@JsAPI(version = 3)
	public void openPhotos(JSONArray args) throws JSONException {
		JSONArray items = args.getJSONArray(0);
		// An empty list is refused before the viewer is made.
		if (items.length() == 0) {
			throw new IllegalArgumentException("No photos");
		}
		Photo[] photos = new Photo[items.length()];
		for (int i = 0; i < photos.length; i++) {
			photos[i] = new Photo(items.getJSONObject(i).getString("url"), items.getJSONObject(i).optString("preview", ""));
		}
		BXGalleryPagerFragment viewer = new BXGalleryPagerFragment();
		Bundle arguments = new Bundle();
		arguments.putParcelableArray("PHOTOS_BUNDLE", photos);
		viewer.setArguments(arguments);
		AppActivity activity = (AppActivity) cordova.getActivity();
		String level = callingPage().get().getNavigatorLevel();
		activity.getNavigator(level).addPage(new Page(activity, viewer, level));
	}

	/** The page that calls, found by its web view; none for a web view outside the pages. */
	private Option<WebViewPage> callingPage() {
		// Only the current navigator is searched.
		return ((AppActivity) cordova.getActivity()).getNavigatorStack().getCurrentNavigator().findWebPage(webView);
	}

	/** Shows the loader over the pages with the text: [text]. */
	@JsAPI(version = 3)
	public void showPopupLoader(JSONArray args) {
		((AppActivity) cordova.getActivity()).mSplashController.showPopupLoader(args.optString(0, ""));
	}

	@JsAPI(version = 3)
	public void hidePopupLoader(JSONArray args) {
		((AppActivity) cordova.getActivity()).mSplashController.hidePopupLoader();
	}

	/**
	 * Runs the action and answers success; an action that fails answers its error.
	 */
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		Pair<ActionMethodLoader.ActionMethodOrigin, ActionMethodLoader.ActionMethod> found = actions.get(action);
		if (found == null) {
			// False tells Cordova the action is unknown.
			return false;
		}
		ActionMethodLoader.ActionMethod method = found.second();
		try {
			// Action methods need not be public.
			method.method.setAccessible(true);
			method.method.invoke(found.first().isFromModule() ? module(found.first().getModuleClass()) : this, args);
			// Success is answered once the method returns, even if it only started the work.
			callbackContext.success();
		} catch (InvocationTargetException e) {
			// The answer is the cause's toString, for example "java.lang.IllegalArgumentException:
			// No photos".
			callbackContext.error(String.valueOf(e.getCause()));
		} catch (ReflectiveOperationException e) {
			// Reflection failures, unlike the action's own exceptions, get no answer and leave
			// execute as a crash.
			throw new IllegalStateException(e);
		}
		return true;
	}

	// Synchronized so concurrent first calls make one module. Each module needs a constructor
	// taking CordovaPlugin.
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
