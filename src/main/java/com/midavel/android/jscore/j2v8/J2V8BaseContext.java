/*
 * Binds a J2V8 runtime to the engine-neutral base context so scripts can load other scripts,
 * include modules and see Java objects. Values passed to addProperty are turned into JS values
 * when J2V8 has a matching type; any other object is wrapped by injectClass and injectObject. That
 * pair registers one native constructor per class name, then links a fresh JS object to the Java
 * instance. The jsContext field is cleared by destroy, so script loading and evaluation check it
 * for null first.
 */
package com.midavel.android.jscore.j2v8;

import android.support.annotation.Nullable;
import android.util.Log;

import com.midavel.android.App;
import com.midavel.android.R;
import com.midavel.android.jscore.ConsoleLevel;
import com.midavel.android.jscore.IJsModule;
import com.midavel.android.jscore.JsBaseContext;
import com.midavel.android.jscore.j2v8.injector.V8JavaClassInterceptor;
import com.midavel.android.jscore.j2v8.injector.V8JavaClassProxy;
import com.midavel.android.jscore.j2v8.injector.V8JavaObjectUtils;
import com.midavel.android.jscore.j2v8.injector.V8JavaStaticMethodProxy;
import com.midavel.android.jscore.j2v8.modules.AjaxModule;
import com.midavel.android.jscore.j2v8.modules.BXModule;
import com.midavel.android.jscore.j2v8.modules.ConsoleModule;
import com.midavel.android.jscore.j2v8.modules.TimingEventsModule;
import com.midavel.android.jscore.j2v8.modules.WebSocketModule;
import com.midavel.android.jscore.modules.AppModule;
import com.midavel.android.jscore.modules.CordovaModule;
import com.midavel.tools.io.IoUtils;
import com.eclipsesource.v8.JavaCallback;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8ResultUndefined;
import com.eclipsesource.v8.V8Value;
import com.eclipsesource.v8.utils.V8ObjectUtils;
import com.facebook.stetho.inspector.console.RuntimeRepl;
import com.squareup.leakcanary.RefWatcher;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import rx.Subscription;

public class J2V8BaseContext extends JsBaseContext<J2V8Context, V8Object> {
	/**
	 * Kept so destroy can stop forwarding JS errors into the console.
	 */
	private Subscription onJsErrorSub;
	/**
	 * Underscored class names whose constructors have been registered. It belongs to this
	 * instance, not to a V8 object, and it is synchronized so checks from several threads share
	 * one list.
	 */
	private List<String> injectedClasses = Collections.synchronizedList(new ArrayList<>());

	@Override
	protected void initializeInternal(J2V8Context jsContext) {
		super.initializeInternal(jsContext);
		this.jsContext = jsContext;

		// Each JS error is printed through console.error, with " IN LINE n" added only when the
		// error carries a source line.
		onJsErrorSub = jsContext.onJsError()
				.subscribe(
						e -> printToConsole(e.getMessage() + (e.getSourceLine() != null ? " IN LINE " + e
								.getSourceLine() : ""), ConsoleLevel.error)
				);
	}

	@Override
	public void destroy() {
		// The leak watcher is fetched before teardown and told to watch this object only after the
		// runtime is released.
		RefWatcher refWatcher = App.getRefWatcher(context);
		super.destroy();
		Subscription onJsErrorSub = this.onJsErrorSub;
		if (onJsErrorSub != null) {
			onJsErrorSub.unsubscribe();
		}
		if (jsContext != null) {
			jsContext.release();
			jsContext = null;
		}
		refWatcher.watch(this);
	}

	@Override
	protected void addBaseProperties() {
		super.addBaseProperties();
		jsContext.run(runtime -> {
			// The helper script runs after these two methods are registered, and include is only
			// defined after it.
			runtime.registerJavaMethod(J2V8BaseContext.this, "reloadAllScripts", "reloadAllScripts", new Class[]{});
			// The Object[] signature lets JS pass a URL, an optional sync flag and an optional
			// callback in one varargs call.
			runtime.registerJavaMethod(J2V8BaseContext.this, "loadScript", "loadScript", new Class[]{Object[].class});
			runtime.executeScript(IoUtils.readFromRaw(context, R.raw.debug_helper));
			runtime.registerJavaMethod(this, "exportModule", "include", new Class[]{String.class});
		});
	}

	@Override
	public void reloadAllScripts () {
		super.reloadAllScripts();
	}

	public void exportModule(String path) {
		App app = (App) context.getApplicationContext();
		IJsModule module = App.jsEngineFactory.createModule(app, this, path);
		// A null module is skipped, so include of an unknown path does nothing.
		if (module != null) {
			initModule(module);
		}
	}

	@Override
	public void addProperty(String objectName, @Nullable String parent, Object value) {
		jsContext.run(runtime -> {
			V8Object target;
			if (parent != null) {
				// getObject throws V8ResultUndefined when the parent name is not an object, and
				// the property is then dropped.
				try {
					target = runtime.getObject(parent);
				} catch (V8ResultUndefined ex) {
					ex.printStackTrace();
					return;
				}
				if (target == null) {
					Log.w(TAG, "Cant add property. No such parent object in context");
					return;
				}
			} else {
				target = runtime;
			}
			// Order matters: V8Value is tested first, List and Map become temporary JS values, and
			// any other non-null object falls through to injectObject.
			if (value instanceof V8Value) {
				target.add(objectName, (V8Value) value);
			} else if (value instanceof JavaCallback) {
				target.registerJavaMethod((JavaCallback) value, objectName);
			} else if (value instanceof Integer) {
				target.add(objectName, (Integer) value);
			} else if (value instanceof Double) {
				target.add(objectName, (Double) value);
			} else if (value instanceof Boolean) {
				target.add(objectName, (Boolean) value);
			} else if (value instanceof String) {
				target.add(objectName, (String) value);
			} else if (value instanceof List) {
				V8Array tmp = V8ObjectUtils.toV8Array(runtime, (List) value);
				target.add(objectName, tmp);
				// add keeps its own reference in JS, so the temporary Java handle can be released
				// at once.
				tmp.release();
			} else if (value instanceof Map) {
				V8Object tmp = V8ObjectUtils.toV8Object(runtime, (Map) value);
				target.add(objectName, tmp);
				tmp.release();
			} else if (value == null) {
				target.addNull(objectName);
			} else {
				injectObject(objectName, value, target);
			}
			// A parent fetched by name is a new handle that must be released, while the runtime
			// itself must stay alive.
			if (target != runtime) {
				target.release();
			}
		});
	}

	@Override
	public void addProperty(String objectName, @Nullable Object target, Object value) {
		jsContext.run(runtime -> {
			if (target instanceof V8Object) {
				((V8Object) target).add(objectName, (V8Object) value);
			} else if (target == null)
				runtime.add(objectName, (V8Object) value);
		});
	}

	@Override
	public Object getProperty(String objectName) {
		return jsContext.call(v -> v.get(objectName));
	}

	@Override
	protected void addBaseModules() {
		modules.add(new TimingEventsModule(this));
		modules.add(new AppModule(this));
		modules.add(new ConsoleModule(this));
		modules.add(new AjaxModule(this));
		modules.add(new BXModule(this));
		modules.add(new CordovaModule(this));
		modules.add(new WebSocketModule(this));
	}

	@Override
	public void loadScript(Object... params) {
		if (params.length > 0 && params[0] instanceof String) {
			final String url = (String) params[0];
			// The flag is true only for a real Boolean true at index 1, so loadScript("a.js",
			// "yes") loads asynchronously.
			final boolean sync = (params.length > 1 && params[1] instanceof Boolean && (boolean) params[1]);
			final V8Object cb = params.length > 2 && params[2] instanceof V8Object ? (V8Object) params[2] : null;
			// The URL is recorded before the download starts, whatever its outcome.
			scriptsURL.add(url);
			// The callback is twinned so the handle outlives this call.
			V8Object finalCb = cb != null ? cb.twin() : null;
			downloadScript(url, sync, (data) -> {
				if (jsContext != null && finalCb instanceof V8Function) {
					jsContext.run((runtime) -> {
						V8Array parameters = new V8Array(finalCb.getRuntime());
						// The callback gets one boolean that is true only when the downloaded text
						// is empty. It runs before the script itself is evaluated.
						parameters.push("".equals(data));
						((V8Function) finalCb).call(null, parameters);
						parameters.release();
						finalCb.release();
					});
				}
				evaluateScript(data);
			}, false);
		}
	}

	@Override
	public void evaluateScript(final String script) {
		if (jsContext != null) {
			jsContext.run((runtime) -> runtime.executeVoidScript(script));
		}
	}

	@Override
	public void printToConsole(final String message, ConsoleLevel level) {
		// Backslashes are escaped first so the escapes added later are not doubled. For example,
		// a"b\c becomes a\"b\\c inside the generated string literal.
		String msg = message.replace("\\", "\\\\").replace("\"", "\\\"")
				.replace("\n", "\\n").replace("\r", "\\r");
		evaluateScript("console." + level.name() + "(\"" + msg + "\")");
	}

	@Override
	public Object evaluateExpression(Object result, int depth) {
		// Objects with keys become a Map down to the given depth, and their handle is released.
		// Undefined or keyless objects and plain values are returned unchanged.
		if (result instanceof V8Object && !((V8Object) result).isUndefined()) {
			if (((V8Object) result).getKeys().length > 0) {
				V8Object object = (V8Object) result;
				result = J2V8Utils.toMap(object, depth);
				object.release();
			}
		}
		return result;
	}

	@Override
	public RuntimeRepl newInstance() {
		// Each console expression is evaluated and expanded five levels deep.
		return expression -> jsContext.call(c -> evaluateExpression(c.executeScript(expression), 5));
	}

	public V8JavaClassProxy injectClass(String className, Class<?> clazz, V8JavaClassInterceptor interceptor, V8Object context) {
		// each Java class gets its native constructor registered only once per context
		String proxyName = clazz.getName().replaceAll("\\.+", "_");
		V8JavaClassProxy proxy = new V8JavaClassProxy(clazz, interceptor, this);
		if (!injectedClasses.contains(proxyName)) {
			injectedClasses.add(proxyName);
			String nativeConstructorName = "v8_" + proxyName;
			V8JavaObjectUtils.getRuntimeOf(context).registerJavaMethod(proxy, nativeConstructorName);
			StringBuilder scriptBody = new StringBuilder();
			// The generated JS constructor forwards its arguments to the native one and then
			// appends any interceptor body.
			scriptBody.append("this.").append(className).append(" = function() {");
			scriptBody.append(nativeConstructorName).append(".apply(this, arguments);");
			if (proxy.getInterceptor() != null) {
				scriptBody.append(proxy.getInterceptor().getConstructorScriptBody());
			}
			scriptBody.append("\n};");
			V8JavaObjectUtils.getRuntimeOf(context).executeVoidScript(scriptBody.toString());
			// Static methods are attached to the constructor function only when there is no
			// interceptor.
			if (proxy.getInterceptor() == null) {
				V8Object classBase = (V8Object) V8JavaObjectUtils.getRuntimeOf(context).get(className);
				for (V8JavaStaticMethodProxy staticMethod : proxy.getStaticMethods()) {
					classBase.registerJavaMethod(staticMethod, staticMethod.getMethodName());
				}
				classBase.release();
			}
		}
		return proxy;
	}

	public String injectObject(String objName, Object object, V8Object context) {
		// Arrays are copied into a List and injected again, so an int[] reaches JS as a wrapped
		// ArrayList.
		if (object.getClass().isArray()) {
			return injectObject(objName, arrayToList(object), context);
		}
		// Anonymous and similar classes have an empty simple name, so the full name with
		// underscores is used instead.
		String className = !"".equals(object.getClass().getSimpleName()) ? object.getClass().getSimpleName() :
				object.getClass().getName().replaceAll("\\.+", "_");
		V8JavaClassProxy proxy = injectClass(className, object.getClass(), null, context);
		// A null name gets "TEMP" plus the 32 hex digits of a random UUID.
		String name = objName != null ? objName : "TEMP" + UUID.randomUUID().toString().replaceAll("-", "");
		V8Object instance = new V8Object(jsContext.getV8());
		context.add(name, instance);
		// The instance is added to the context before the Java object is attached, and the attach
		// result is returned to the caller.
		String result = proxy.attachJavaObjectToJsObject(object, instance);
		instance.release();
		return result;
	}

	@Override
	public V8Object createJsObject(Object object) {
		return jsContext.call(runtime -> {
			if (object.getClass().isArray()) {
				return createJsObject(arrayToList(object));
			}
			String className = !"".equals(object.getClass().getSimpleName()) ? object.getClass().getSimpleName() :
					object.getClass().getName().replaceAll("\\.+", "_");
			V8JavaClassProxy proxy = injectClass(className, object.getClass(), null, runtime);
			V8Object instance = new V8Object(runtime);
			proxy.attachJavaObjectToJsObject(object, instance);
			// The instance is returned unreleased, so the caller owns it and must release it.
			return instance;
		});
	}

	/** The elements of an array of any type, primitives boxed. */
	private static List<Object> arrayToList(Object array) {
		// Array.get boxes primitive elements, so any array type works, and an empty array gives an
		// empty list.
		List<Object> list = new ArrayList<>(Array.getLength(array));
		for (int i = 0; i < Array.getLength(array); i++) {
			list.add(Array.get(array, i));
		}
		return list;
	}
}
