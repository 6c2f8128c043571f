package com.midavel.android.jscore;

import android.util.Log;

import com.midavel.android.AppActivity;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.jscore.component.JsComponent;
import com.midavel.android.net.NetUtils;
import com.midavel.tools.functional.Fn;
import com.facebook.stetho.inspector.console.RuntimeRepl;
import com.facebook.stetho.inspector.console.RuntimeReplFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Response;

import rx.Observable;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

/**
 * A world where the app's scripts run, over an engine's context C whose objects are O. It sets
 * up its base properties and modules, loads scripts from their URLs, and tells when it ends.
 */
public abstract class JsBaseContext<C, O> implements RuntimeReplFactory {
	protected static final String TAG = "JsContext";
	/**
	 * Static, so it is shared by all contexts: a subscriber hears every context's end and must
	 * filter by context.
	 */
	private static final PublishSubject<JsBaseContext> onDestroy = PublishSubject.create();

	protected C jsContext;
	protected AppActivity context;
	/**
	 * Copy-on-write, so a module can be added while another module's init or destroy loop runs.
	 */
	protected final List<IJsModule> modules = new CopyOnWriteArrayList<>();
	protected final List<String> scriptsURL = new CopyOnWriteArrayList<>();
	/**
	 * Made with the context; its widgets are destroyed in destroy.
	 */
	private final JsComponent owner = new JsComponent(this);
	/** The name the context's requests are logged under. */
	public String debuggerName = "";

	/**
	 * Binds the context to the activity and the engine's context, then adds the base properties
	 * and modules.
	 */
	public void initialize(AppActivity context, C jsContext, String debuggerName) {
		this.context = context;
		this.debuggerName = debuggerName;
		// The engine context is set first, because the base properties and modules add into it.
		initializeInternal(jsContext);
		addBaseProperties();
		addBaseModules();
		// A snapshot: a module added through initModule during this loop is initialized there, not
		// again here.
		for (IJsModule module : new ArrayList<>(modules)) {
			module.initModule(this);
		}
	}

	protected void initializeInternal(C jsContext) {
		this.jsContext = jsContext;
	}

	/** Adds what every context has before its modules. */
	protected void addBaseProperties() {
	}

	protected abstract void addBaseModules();

	/** Adds a module to a running context. */
	protected void initModule(IJsModule module) {
		// Listed before it starts, so destroy reaches it even if its init throws.
		modules.add(module);
		module.initModule(this);
	}

	public AppActivity getContext() {
		return context;
	}

	public C getJsContext() {
		return jsContext;
	}

	/** What the context's scripts open, which ends with it. */
	public JsComponent getOwner() {
		return owner;
	}

	/** The contexts as they end, before their engine context goes. */
	public Observable<JsBaseContext> onDestroy() {
		return onDestroy;
	}

	public void destroy() {
		for (IJsModule module : modules) {
			module.destroyModule();
		}
		// Cleared so a second destroy doesn't destroy the modules again.
		modules.clear();
		owner.destroy();
		// Fired last, after the modules and widgets are gone.
		onDestroy.onNext(this);
	}

	/** Loads every script loaded so far again, in order. */
	public void reloadAllScripts() {
		// Copied before clearing, so the loop keeps the URLs it reloads.
		List<String> urls = new ArrayList<>(scriptsURL);
		scriptsURL.clear();
		for (String url : urls) {
			loadScript(url, true);
		}
	}

	/**
	 * Reads the script at the URL, a path being on the portal, and hands its text to the
	 * callback; an empty text when it can't be read.
	 *
	 * @param sync on the calling thread, rather than in the background
	 * @param reported whether a failure was reported already, so it isn't again
	 */
	protected void downloadScript(String url, boolean sync, Fn.VoidUnary<String> callback, boolean reported) {
		Observable<String> script = Observable.fromCallable(() -> {
			// The response is closed even when reading the body fails.
			try (Response response = NetUtils.fetch(UrlRecognizer.getFinalURL(url))) {
				return response.body().string();
			}
		}).onErrorReturn(error -> {
			if (!reported) {
				Log.w(TAG, "script not loaded: " + error.getMessage());
				printToConsole("script not loaded: " + error.getMessage(), ConsoleLevel.error);
			}
			return "";
		});
		if (sync) {
			// Blocks the calling thread until the text is read; there is exactly one item.
			callback.apply(script.toBlocking().single());
		} else {
			// The callback runs on an io thread, not on the caller's thread.
			script.subscribeOn(Schedulers.io()).subscribe(callback::apply);
		}
	}

	public abstract void loadScript(Object... params);

	public abstract void evaluateScript(String script);

	public abstract void printToConsole(String message, ConsoleLevel level);

	public abstract void addProperty(String objectName, String parent, Object value);

	public abstract void addProperty(String objectName, Object target, Object value);

	public abstract Object getProperty(String objectName);

	/** The result of a console expression, as the debugger shows it. */
	public abstract Object evaluateExpression(Object result, int depth);

	@Override
	public abstract RuntimeRepl newInstance();

	/** A script object backed by the Java object. */
	public abstract O createJsObject(Object object);
}
