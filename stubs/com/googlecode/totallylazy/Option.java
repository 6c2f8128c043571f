/* Stand-in for the totallylazy library, which no registry here serves: only the members this project calls, written from its callers. */
package com.googlecode.totallylazy;

import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.concurrent.Callable;

public abstract class Option<T> implements Iterable<T> {
	private static final Option<Object> NONE = new Option<Object>() {
		@Override
		public boolean isDefined() {
			return false;
		}

		@Override
		public Object get() {
			throw new NoSuchElementException("none");
		}
	};

	public static <T> Option<T> option(T value) {
		return value == null ? none() : some(value);
	}

	/** The value the callable gives, or none when it gives null. */
	public static <T> Option<T> option(Callable<? extends T> value) {
		return option(Functions.call(value));
	}

	public static <T> Option<T> some(T value) {
		return new Some<>(value);
	}

	/** Some of the value the callable gives. */
	public static <T> Option<T> some(Callable<? extends T> value) {
		return some(Functions.call(value));
	}

	@SuppressWarnings("unchecked")
	public static <T> Option<T> none() {
		return (Option<T>) NONE;
	}

	public abstract boolean isDefined();

	public abstract T get();

	public boolean isEmpty() {
		return !isDefined();
	}

	public T getOrNull() {
		return isDefined() ? get() : null;
	}

	public T getOrElse(T other) {
		return isDefined() ? get() : other;
	}

	public T getOrElse(Callable<? extends T> other) {
		return isDefined() ? get() : Functions.call(other);
	}

	public <E extends Exception> T getOrThrow(E exception) throws E {
		if (isEmpty()) {
			throw exception;
		}
		return get();
	}

	public <S> Option<S> map(Callable1<? super T, ? extends S> mapper) {
		return isDefined() ? some(Functions.call(mapper, get())) : none();
	}

	@SuppressWarnings("unchecked")
	public <S> Option<S> flatMap(Callable1<? super T, ? extends Option<? extends S>> mapper) {
		return isDefined() ? (Option<S>) Functions.call(mapper, get()) : none();
	}

	public Option<T> filter(Predicate<? super T> predicate) {
		return is(predicate) ? this : none();
	}

	public boolean is(Predicate<? super T> predicate) {
		return isDefined() && predicate.matches(get());
	}

	@SuppressWarnings("unchecked")
	public Option<T> orElse(Option<? extends T> other) {
		return isDefined() ? this : (Option<T>) other;
	}

	@SuppressWarnings("unchecked")
	public Option<T> orElse(Callable<? extends Option<? extends T>> other) {
		return isDefined() ? this : (Option<T>) Functions.call(other);
	}

	@Override
	public Iterator<T> iterator() {
		return isDefined() ? Collections.singletonList(get()).iterator() : Collections.<T>emptyIterator();
	}

	public void each(Callable1<? super T, ?> action) {
		if (isDefined()) {
			Functions.call(action, get());
		}
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof Option)) {
			return false;
		}
		Option<?> option = (Option<?>) other;
		return isDefined() == option.isDefined() && (isEmpty() || Objects.equals(get(), option.get()));
	}

	@Override
	public int hashCode() {
		return isDefined() ? Objects.hashCode(get()) + 1 : 0;
	}

	@Override
	public String toString() {
		return isDefined() ? "some(" + get() + ")" : "none()";
	}
}
