package com.midavel.tools.fabric;

import android.util.Log;

import rx.Subscriber;
import rx.functions.Action1;
import rx.observers.Subscribers;

/**
 * Where the callers report to the crash-report service. That service is not part of this build,
 * so the reports go to the log.
 */
public class FabricUtils {
	private static final String TAG = "FabricUtils";

	/**
	 * Errors only go to the log here.
	 */
	public static void logException(Throwable throwable) {
		Log.e(TAG, "reported exception", throwable);
	}

	/**
	 * A subscriber that handles values with onNext and reports an error instead of letting it
	 * reach RxJava's unhandled-error path.
	 */
	public static <T> Subscriber<T> fabricSubscriber(final Action1<? super T> onNext) {
		return Subscribers.create(onNext, FabricUtils::logException);
	}
}
