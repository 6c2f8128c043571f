/*
 * Exposes an OkHttp WebSocket to scripts as a constructor named WebSocket. initModule injects
 * Socket under that name together with a script line that sets readyState to 0. Each Socket opens
 * its connection in its own constructor, with itself as the OkHttp listener. Every listener
 * callback goes through fire, which, inside jsContext.run, sets readyState and calls the matching
 * handler property. send and close go straight to the OkHttp socket.
 */
package com.midavel.android.jscore.j2v8.modules;

import com.midavel.android.jscore.IJsModule;
import com.midavel.android.jscore.JsBaseContext;
import com.midavel.android.jscore.j2v8.J2V8BaseContext;
import com.midavel.android.jscore.j2v8.J2V8Context;
import com.midavel.android.jscore.j2v8.V8Property;
import com.midavel.android.jscore.j2v8.injector.V8JavaAdapter.jsexport;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.net.NetUtils;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * WebSocket for scripts: new WebSocket(url) connects at once; send and close, with onopen,
 * onmessage({data}), onerror and onclose, and readyState 0 to 3 as in browsers.
 */
public class WebSocketModule implements IJsModule {
	private final J2V8BaseContext context;

	public WebSocketModule(J2V8BaseContext context) {
		this.context = context;
	}

	@Override
	public void initModule(JsBaseContext jsBaseContext) {
		// The lambda supplies the script text "this.readyState = 0;", so scripts see 0, the
		// connecting state, as the starting value.
		context.getJsContext().run(v8 -> context.injectClass("WebSocket", Socket.class, () -> "this.readyState = 0;", v8));
	}

	@Override
	public void destroyModule() {
	}

	/** The Java side of a script's WebSocket. */
	public static class Socket extends WebSocketListener {
		@jsexport
		public V8Property<Integer> readyState;
		@jsexport
		public V8Property<V8Function> onopen;
		@jsexport
		public V8Property<V8Function> onmessage;
		@jsexport
		public V8Property<V8Function> onerror;
		@jsexport
		public V8Property<V8Function> onclose;

		private final J2V8Context jsContext;
		private final WebSocket socket;

		/**
		 * args are the script's constructor arguments, and only args[0] is read; with no arguments
		 * it throws. The URL passes through UrlRecognizer.getFinalURL, and the connection starts
		 * here, so callbacks can arrive at any time after construction.
		 */
		public Socket(J2V8BaseContext context, Object... args) {
			jsContext = context.getJsContext();
			socket = NetUtils.getOkHttpClientBuilder().build()
					.newWebSocket(new Request.Builder().url(UrlRecognizer.getFinalURL(String.valueOf(args[0]))).build(), this);
		}

		@jsexport
		public void send(String data) {
			socket.send(data);
		}

		@jsexport
		public void close() {
			// 1000 is the WebSocket protocol's normal-closure code; no reason text is sent.
			socket.close(1000, null);
		}

		/**
		 * readyState is set even when the handler property holds no V8Function; in that case
		 * nothing is called. A non-null data gives the handler one argument, {data: data}; a null
		 * data gives it none. The event's Java handle is released once pushed, and the arguments
		 * array after the call.
		 */
		private void fire(V8Property<V8Function> handler, int state, String data) {
			jsContext.run(v8 -> {
				readyState.set(state);
				Object function = handler.get();
				if (function instanceof V8Function) {
					V8Array arguments = new V8Array(v8);
					if (data != null) {
						V8Object event = new V8Object(v8).add("data", data);
						arguments.push(event);
						event.release();
					}
					((V8Function) function).call(v8, arguments);
					arguments.release();
				}
			});
		}

		@Override
		public void onOpen(WebSocket webSocket, Response response) {
			fire(onopen, 1, null);
		}

		@Override
		public void onMessage(WebSocket webSocket, String text) {
			fire(onmessage, 1, text);
		}

		@Override
		public void onClosed(WebSocket webSocket, int code, String reason) {
			// The close code and reason are not passed on; the handler gets no argument and
			// readyState becomes 3.
			fire(onclose, 3, null);
		}

		@Override
		public void onFailure(WebSocket webSocket, Throwable error, Response response) {
			// The failure's message becomes event.data, and String.valueOf turns a null message
			// into "null"; readyState becomes 3.
			fire(onerror, 3, String.valueOf(error.getMessage()));
		}
	}
}
