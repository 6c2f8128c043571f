package com.midavel.android.jscore.component;

import com.midavel.android.App;
import com.midavel.android.jscore.IJsWidget;
import com.midavel.android.jscore.JanativeException;
import com.midavel.android.jscore.JsBaseContext;
import com.midavel.android.jscore.component.stack_js_component.list.JSListWidget;
import com.midavel.tools.functional.Fn;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import rx.schedulers.Schedulers;

/**
 * The owner of a context: the widgets its scripts open by name, which end with it. The one
 * widget there is, "list", is the JS list.
 */
public class JsComponent {
	private final JsBaseContext context;
	private final List<IJsWidget> widgets = new CopyOnWriteArrayList<>();

	public JsComponent(JsBaseContext context) {
		this.context = context;
	}

	/**
	 * Opens the widget on the navigator of the level; once it shows, its script object goes to
	 * onReady, on a background thread.
	 *
	 * @throws JanativeException for a name no widget has, or settings it can't read
	 */
	public void addWidget(String name, Map properties, String level, Fn.VoidUnary<Object> onReady) throws JanativeException {
		// Any other name throws before anything is made.
		if (!"list".equals(name)) {
			throw new JanativeException("No widget is named " + name);
		}
		JSListWidget widget = new JSListWidget(context.getContext(), level, properties);
		// Listed before its script object is made, so destroy reaches it.
		widgets.add(widget);
		Object jsObject = context.createJsObject(App.jsEngineFactory.createListProxy(context, widget));
		// take(1) calls onReady at most once; it runs on an io thread, not the main thread.
		widget.onReady().take(1).observeOn(Schedulers.io()).subscribe(ready -> onReady.apply(jsObject));
	}

	public void destroy() {
		for (IJsWidget widget : widgets) {
			widget.destroy();
		}
		// Cleared so a second destroy doesn't repeat.
		widgets.clear();
	}
}
