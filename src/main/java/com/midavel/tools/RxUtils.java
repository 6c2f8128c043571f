package com.midavel.tools;

import rx.Subscriber;
import rx.functions.Action1;
import rx.observers.Subscribers;

public class RxUtils {
	/**
	 * A subscriber that only handles values: completion is ignored and an error is printed, so it
	 * never reaches RxJava's unhandled-error path.
	 */
	public static <T> Subscriber<T> onNextSubscriber(final Action1<? super T> onNext) {
		// A Throwable is passed to printStackTrace.
		return Subscribers.create(onNext, Throwable::printStackTrace);
	}
}
