package com.midavel.android.net.ajax;

import android.util.Pair;

import com.midavel.android.jscore.modules.ajax.XHRInterceptor;
import com.googlecode.totallylazy.Triple;

import java.util.LinkedHashMap;
import java.util.Map;

import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * One request a script makes: open, headers, send, and the answer or failure once, with progress
 * on the way (type 100 for the upload, 101 for the download).
 */
public abstract class BaseAjaxClient {
	/**
	 * The first element of each progress pair says which way the bytes go.
	 */
	public static final int UPLOAD = 100;
	public static final int DOWNLOAD = 101;

	public static class ProgressEvent {
		private final long loaded;
		private final long total;

		public ProgressEvent(long loaded, long total) {
			this.loaded = loaded;
			this.total = total;
		}

		/**
		 * A negative total means the length is unknown. A total of zero still counts as known.
		 */
		public boolean isLengthComputable() {
			return total >= 0;
		}

		/**
		 * Values are given as doubles for the script side, so counts past 2^53 lose precision.
		 */
		public double getLoaded() {
			return loaded;
		}

		public double getTotal() {
			return total;
		}
	}

	protected final XHRInterceptor interceptor;
	protected final String debuggerName;
	/**
	 * Headers keep the order they were set in. Setting a key again replaces its value, and keys
	 * match by exact case.
	 */
	protected final Map<String, String> headers = new LinkedHashMap<>();
	protected String method = "GET";
	protected String url;
	/**
	 * Subscribers get only events sent after they subscribe, so they should subscribe before send.
	 */
	private final PublishSubject<Pair<Integer, ProgressEvent>> onProgress = PublishSubject.create();
	private final PublishSubject<Triple<Integer, String, Exception>> onComplete = PublishSubject.create();

	protected BaseAjaxClient(XHRInterceptor interceptor, String debuggerName) {
		this.interceptor = interceptor;
		this.debuggerName = debuggerName;
	}

	public void open(String method, String url) {
		// The method is upper-cased so the GET and HEAD checks further on also match lower-case
		// names.
		this.method = method.toUpperCase();
		this.url = url;
	}

	public void setRequestHeader(String key, String value) {
		headers.put(key, value);
	}

	/**
	 * @param prepareData whether the data is form fields, key=value joined by &amp;
	 */
	public abstract void send(String data, boolean prepareData);

	public abstract void abort();

	public abstract void destroy();

	public Observable<Pair<Integer, ProgressEvent>> onProgress() {
		return onProgress;
	}

	/** (status, text, null) for an answer; (0, null, the error) for a failure. */
	public Observable<Triple<Integer, String, Exception>> onComplete() {
		return onComplete;
	}

	protected void progress(int type, long loaded, long total) {
		onProgress.onNext(new Pair<>(type, new ProgressEvent(loaded, total)));
	}

	/**
	 * Each call emits one triple. The subject itself never completes.
	 */
	protected void complete(int status, String text, Exception error) {
		onComplete.onNext(Triple.triple(status, text, error));
	}
}
