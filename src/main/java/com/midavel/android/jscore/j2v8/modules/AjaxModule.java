/*
 * Registers V8AjaxProxy as the script constructor XMLHttpRequest when the module starts, with no
 * interceptor.
 */
package com.midavel.android.jscore.j2v8.modules;

import com.midavel.android.jscore.IJsModule;
import com.midavel.android.jscore.JsBaseContext;
import com.midavel.android.jscore.j2v8.J2V8BaseContext;
import com.midavel.android.jscore.j2v8.proxies.V8AjaxProxy;

/**
 * XMLHttpRequest for scripts, backed by V8AjaxProxy; new XMLHttpRequest(true) reports upload
 * progress.
 */
public class AjaxModule implements IJsModule {
	private final J2V8BaseContext context;

	public AjaxModule(J2V8BaseContext context) {
		this.context = context;
	}

	@Override
	public void initModule(JsBaseContext jsBaseContext) {
		// The class is injected on the runtime thread, where run executes the action.
		context.getJsContext().run(v8 -> context.injectClass("XMLHttpRequest", V8AjaxProxy.class, null, v8));
	}

	@Override
	public void destroyModule() {
	}
}
