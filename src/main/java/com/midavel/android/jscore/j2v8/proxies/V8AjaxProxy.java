/*
 * Bridges a JavaScript XMLHttpRequest-style object onto a native HTTP client. The constructor
 * picks an upload or plain client from its first extra argument and subscribes to that client's
 * progress and completion streams. Script calls open, setRequestHeader and send, which forward to
 * the client. Results come back by writing status, responseText and readyState and then invoking
 * the script's handlers inside jsContext.run. Each instance serves a single request: completion,
 * or destruction of its owning JS context, calls destroy, which drops the client and releases the
 * exported properties, after which open, send and abort have no effect.
 */
package com.midavel.android.jscore.j2v8.proxies;

import android.content.Context;
import android.net.Uri;

import com.midavel.android.jscore.IJsAjaxProxy;
import com.midavel.android.jscore.IJsProxyListener;
import com.midavel.android.jscore.j2v8.J2V8BaseContext;
import com.midavel.android.jscore.j2v8.J2V8Context;
import com.midavel.android.jscore.j2v8.J2V8Utils;
import com.midavel.android.jscore.j2v8.V8Property;
import com.midavel.android.jscore.j2v8.injector.V8JavaAdapter.jsexport;
import com.midavel.android.jscore.modules.ajax.XHRInterceptor;
import com.midavel.android.net.NetUtils;
import com.midavel.android.net.ajax.BaseAjaxClient;
import com.midavel.android.net.ajax.OkHttpAjaxClient;
import com.midavel.android.net.ajax.UploadOkHttpAjaxClient;
import com.midavel.tools.fabric.FabricUtils;
import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8Value;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.Map;

import rx.subscriptions.CompositeSubscription;

public class V8AjaxProxy implements IJsAjaxProxy {
    private BaseAjaxClient ajax;

    private J2V8Context jsContext;
    private CompositeSubscription subscriptions = new CompositeSubscription();

    private Context context;


    @jsexport
    public V8Property<String> responseText;

    @jsexport
    public V8Property<Integer> readyState;

    @jsexport
    public V8Property<Integer> status;

    @jsexport
    public V8Property<V8Function> onreadystatechange;

    @jsexport
    public V8Property<V8Function> onload;


    @jsexport
    public V8Property<V8Function> onerror;

    @jsexport
    public V8Property<V8Object> upload;

    @jsexport
    public V8Property<V8Function> onprogress;

    @jsexport
    public V8Property<Boolean> prepareData;


    public V8AjaxProxy(J2V8BaseContext baseContext, Object... args) {
        this.context = baseContext.getContext();
        this.jsContext = baseContext.getJsContext();

        // Upload mode needs a Boolean true as the first argument: (true) gives the upload client,
        // while no arguments, (false) or a non-Boolean first value give the plain client.
        boolean uploadMode = args != null && args.length > 0 && args[0] instanceof Boolean && (boolean) args[0];
        XHRInterceptor xhrInterceptor = new XHRInterceptor(context);

        ajax = uploadMode ? new UploadOkHttpAjaxClient(xhrInterceptor, baseContext.debuggerName)
                : new OkHttpAjaxClient(xhrInterceptor, baseContext.debuggerName);
        subscriptions.addAll(
                ajax.onProgress()
                        .subscribe(FabricUtils.fabricSubscriber(progressPair ->
                                onProgress(progressPair.first, progressPair.second))),
                ajax.onComplete()
                        .subscribe(FabricUtils.fabricSubscriber(triple -> {
                            // The completion triple holds an exception in third() on failure;
                            // otherwise first() is the status code and second() the response text
                            // passed to onResponse.
                            if (triple.third() != null) {
                                onFailure(triple.third());
                            } else {
                                onResponse(triple.first(), triple.second());
                            }

                            // Destroying right after delivery makes the proxy single-use; a later
                            // open or send finds ajax null and does nothing.
                            destroy();
                        }))
        );

        // Only destruction of the context this proxy was built in triggers cleanup, and take(1)
        // ends the subscription after the first match.
        subscriptions.add(baseContext.onDestroy()
                .filter(context -> context.getJsContext() == this.jsContext)
                .take(1)
                .subscribe(context -> destroy()));
    }

    @SuppressWarnings("ConstantConditions")
    public void destroy() {
        // Unsubscribing first stops further progress or completion events from arriving while
        // handles are being released.
        subscriptions.clear();

        if (ajax != null) {
            ajax.destroy();
            ajax = null;
        }

        if (jsContext != null) {
            // The property handles belong to the V8 runtime, so they are released on its thread
            // through run.
            jsContext.run(v8 -> {
                responseText.release();

                readyState.release();
                status.release();
                onreadystatechange.release();
                onload.release();
                onerror.release();
                upload.release();
                onprogress.release();
            });
        }

        // With jsContext null, later onProgress, onFailure and onResponse calls return at once,
        // and a second destroy only clears the already-empty subscriptions.
        context = null;
        jsContext = null;
    }

    @Override
    public void setListener(IJsProxyListener listener) {

    }

    @Override
    @jsexport
    public void open(String method, String url) {
        if (ajax != null) {
            ajax.open(method, url);
            // State 1 matches the XHR OPENED state; it is set only when a client still exists.
            jsContext.run(v8 -> readyState.set(1));
        }
    }

    @Override
    @jsexport
    public void setRequestHeader(String key, String value) {
        if (ajax != null) {
            ajax.setRequestHeader(key, value);
        }
    }

    @Override
    @jsexport
    public void send(Object dataObj) {
        // prepareData is honoured only when script set it to a boolean; any other value, or a
        // destroyed context, gives false.
        boolean needPrepareData = jsContext != null && jsContext.call(v8 -> prepareData.isTypeOf(V8Value.BOOLEAN) ? prepareData.get() : false);
        String data = "";
        // Strings are sent as they are, a V8 object is flattened into form encoding, and anything
        // else, including null, sends an empty body.
        if (dataObj instanceof String) {
            data = (String) dataObj;
        } else if (dataObj instanceof V8Object) {
            StringBuilder stringBuilder = new StringBuilder();
            // Example: {a: "x y", b: 2} becomes "a=x%20y&b=2", with pairs in the map's own key
            // order.
            Map<String, Object> map = J2V8Utils.toMap(((V8Object) dataObj), 1);
            if (map != null) {
                for (String key : map.keySet()) {
                    // The separator goes only before the second and later pairs, so there is no
                    // leading "&".
                    stringBuilder.append(stringBuilder.length() > 0 ? "&" : "");
                    stringBuilder.append(Uri.encode(key));
                    stringBuilder.append("=");
                    stringBuilder.append(Uri.encode(String.valueOf(map.get(key))));
                }
            }
            data = stringBuilder.toString();
        }

        if (ajax != null) {
            ajax.send(data, needPrepareData);
        }
    }

    /**
     * DOWNLOAD events go to the proxy's own onprogress handler; UPLOAD events go to
     * upload.onprogress, matching the XHR upload object.
     */
    private void onProgress(int type, BaseAjaxClient.ProgressEvent event) {
        if (jsContext != null) {
            jsContext.run(v8 -> {
                V8Object listener;

                switch (type) {
                    case BaseAjaxClient.DOWNLOAD:
                        listener = onprogress.get();

                        if (listener != null && !listener.isUndefined()) {
                            V8Array args = createProgressArgs(v8, event);
                            ((V8Function) listener).call(v8, args);
                            args.release();
                            // Each handle read from a property is released after the call so the
                            // runtime does not keep the function referenced.
                            listener.release();
                        }

                        break;
                    case BaseAjaxClient.UPLOAD:
                        V8Object upload = this.upload.get();
                        if (upload != null && !upload.isUndefined()) {
                            listener = ((V8Object) upload.get("onprogress"));

                            if (listener != null && !listener.isUndefined()) {
                                V8Array args = createProgressArgs(v8, event);
                                ((V8Function) listener).call(v8, args);
                                args.release();
                                listener.release();
                            }
                        }
                        // The upload object handle is released even when undefined, since get()
                        // returned a handle in that case as well.
                        if (upload != null) {
                            upload.release();
                        }

                        break;
                }
            });
        }
    }

    public void onFailure(Exception exception) {
        if (jsContext != null) {
            jsContext.run(v8 -> {
                // On failure, status becomes 0 and responseText null before handleCallback runs,
                // so handlers see no stale response.
                responseText.set(null);
                status.set(0);
            });

            handleCallback(exception);
        }
    }

    private void onResponse(int statusCode, String text) {
        if (jsContext != null) {
            jsContext.run(v8 -> {
                status.set(statusCode);
                responseText.set(text);
            });

            handleCallback(null);
        }
    }

    private void handleCallback(Exception error) {
        if (jsContext != null) {
            jsContext.run(v8 -> {
                V8Object listener;

                // The order is fixed: readyState becomes 4, then onreadystatechange fires, then
                // onload on success or onerror with a {code, message} object on failure.
                readyState.set(4);

                listener = onreadystatechange.get();

                if (listener != null && !listener.isUndefined()) {
                    ((V8Function) listener).call(v8, null);
                    listener.release();
                }

                if (error == null) {
                    listener = onload.get();

                    if (listener != null && !listener.isUndefined()) {
                        ((V8Function) listener).call(v8, null);
                        listener.release();
                    }
                } else {
                    V8Object func = onerror.get();
                    if (func != null && !func.isUndefined()) {
                        V8Array args = new V8Array(v8);

                        V8Object errorProp = new V8Object(v8);
                        errorProp.add("code", resolveErrorCode(error));
                        errorProp.add("message", error.getMessage());

                        args.push(errorProp);

                        ((V8Function) func).call(v8, args);

                        args.release();
                        errorProp.release();

                        func.release();
                    }
                }

                // Clearing responseText after the handlers means the text is readable only during
                // these callbacks.
                responseText.set(null);
            });
        }
    }

    /**
     * Gives -1 when the message equals "Canceled" in any case, and -2 when the device is offline
     * and the exception is an UnknownHostException or ConnectException. Any other case gives 0:
     * the same UnknownHostException while online yields 0.
     */
    private int resolveErrorCode(Exception e) {
        int code = 0;

        if ("Canceled".equalsIgnoreCase(e.getMessage())) {
            code = -1;
        } else if (!NetUtils.isNetworkAvailable(context) && (e instanceof UnknownHostException || e instanceof ConnectException)) {
            code = -2;
        }

        return code;
    }

    @Override
    @jsexport
    public void abort() {
        if (ajax != null) {
            ajax.abort();
        }
    }

    /**
     * Returns a one-element argument array holding the progress object; the caller releases
     * it.
     */
    private V8Array createProgressArgs(V8 v8, BaseAjaxClient.ProgressEvent progressEvent) {
        V8Array arr = new V8Array(v8);
        V8Object progress = new V8Object(v8);
        progress.add("lengthComputable", progressEvent.isLengthComputable());
        progress.add("loaded", progressEvent.getLoaded());
        progress.add("total", progressEvent.getTotal());
        arr.push(progress);
        // The Java handle to the progress object is dropped once it is pushed; the array still
        // holds the object.
        progress.release();

        return arr;
    }
}
