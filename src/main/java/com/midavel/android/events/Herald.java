package com.midavel.android.events;

import com.midavel.tools.functional.Fn;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passes events to the handlers subscribed to their class, on the thread that posts them. An
 * event posted here also goes on to the proxy, when one is set.
 */
public class Herald {
	/**
	 * One subscriber's handler for one event class; the owner is compared by identity when
	 * unsubscribing.
	 */
	private static class Subscription<E> {
		final Object owner;
		final Class<E> eventClass;
		final Fn.VoidUnary<? super E> handler;

		Subscription(Object owner, Class<E> eventClass, Fn.VoidUnary<? super E> handler) {
			this.owner = owner;
			this.eventClass = eventClass;
			this.handler = handler;
		}

		void deliver(Object event) {
			// Events of other classes are skipped; instances of subclasses of eventClass are
			// delivered too.
			if (eventClass.isInstance(event)) {
				handler.apply(eventClass.cast(event));
			}
		}
	}

	/**
	 * Iteration walks a snapshot, so handlers may subscribe or unsubscribe while an event is being
	 * posted.
	 */
	private final List<Subscription<?>> subscriptions = new CopyOnWriteArrayList<>();
	private volatile Herald proxy;

	public <E> void subscribe(Object owner, Class<E> eventClass, Fn.VoidUnary<? super E> handler) {
		subscriptions.add(new Subscription<>(owner, eventClass, handler));
	}

	/**
	 * Drops every handler the owner subscribed.
	 */
	public void unsubscribe(Object owner) {
		for (Subscription<?> subscription : subscriptions) {
			if (subscription.owner == owner) {
				// Removing inside the loop is allowed because the loop walks a snapshot.
				subscriptions.remove(subscription);
			}
		}
	}

	public void post(Object event) {
		for (Subscription<?> subscription : subscriptions) {
			subscription.deliver(event);
		}
		// Read once, so a concurrent setProxy can't change it between the check and the call.
		Herald next = proxy;
		if (next != null) {
			next.post(event);
		}
	}

	public void setProxy(Herald proxy) {
		this.proxy = proxy;
	}
}
