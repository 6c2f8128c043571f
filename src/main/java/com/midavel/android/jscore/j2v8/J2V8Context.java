package com.midavel.android.jscore.j2v8;

import com.midavel.android.jscore.JanativeException;
import com.midavel.tools.functional.Fn;
import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8ScriptException;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import rx.Observable;
import rx.functions.Func1;
import rx.subjects.PublishSubject;

/**
 * An engine runtime with the one thread it is used on: every call on the runtime goes through run
 * or call. Script errors go to onJsError instead of the caller.
 */
public class J2V8Context {
	private final PublishSubject<JanativeException> onJsError = PublishSubject.create();
	/**
	 * There is one thread only. A V8 runtime is bound to a single thread, so every use is queued
	 * here.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, "js-runtime"));
	private volatile Thread runtimeThread;
	private final V8 v8;

	public J2V8Context() {
		// The runtime is made on the executor's thread, and that task also records runtimeThread
		// for later calls.
		v8 = submit(V8::createV8Runtime);
	}

	public V8 getV8() {
		return v8;
	}

	public Observable<JanativeException> onJsError() {
		return onJsError;
	}

	/**
	 * Runs the action on the runtime thread and waits for it; once the runtime is released it
	 * does nothing.
	 */
	public void run(Fn.VoidUnary<V8> action) {
		// When already on the runtime thread, the action runs inline. Submitting and waiting from
		// there would block the single thread on itself.
		if (Thread.currentThread() == runtimeThread) {
			guarded(() -> action.apply(v8));
		} else if (!executor.isShutdown()) {
			submit(() -> {
				guarded(() -> action.apply(v8));
				return null;
			});
		}
	}

	/**
	 * Runs the function on the runtime thread and waits for its result; a script error gives
	 * null.
	 */
	public <T> T call(Func1<V8, T> function) {
		return submit(() -> {
			try {
				return function.call(v8);
			} catch (V8ScriptException e) {
				report(e);
				return null;
			}
		});
	}

	private <T> T submit(Callable<T> callable) {
		// This is the same inline path as in run; waiting on a Future from the runtime thread
		// would never return.
		if (Thread.currentThread() == runtimeThread) {
			try {
				return callable.call();
			} catch (Exception e) {
				// Anything other than a script error reaches the caller wrapped as
				// IllegalStateException.
				throw new IllegalStateException(e);
			}
		}
		Future<T> result = executor.submit(() -> {
			// This is set by every task. With one thread, the value is the same each time.
			runtimeThread = Thread.currentThread();
			return callable.call();
		});
		try {
			return result.get();
		} catch (InterruptedException | ExecutionException e) {
			throw new IllegalStateException(e);
		}
	}

	private void guarded(Runnable action) {
		try {
			action.run();
		} catch (V8ScriptException e) {
			report(e);
		}
	}

	private void report(V8ScriptException e) {
		onJsError.onNext(new JanativeException(e.getMessage(), e.getSourceLine()));
	}

	/** Ends the runtime, after the actions already asked for. */
	public void release() {
		// Going through run queues the release after earlier actions. shutdown then lets queued
		// tasks finish but refuses new ones.
		run(V8::release);
		executor.shutdown();
	}
}
