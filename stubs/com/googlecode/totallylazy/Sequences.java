/* Stand-in for the totallylazy library, which no registry here serves: only the members this project calls, written from its callers. */
package com.googlecode.totallylazy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class Sequences {
	/** The iterable is asked for a new iterator on every pass. */
	public static <T> Sequence<T> sequence(Iterable<? extends T> iterable) {
		return new Sequence<>(iterable);
	}

	@SafeVarargs
	public static <T> Sequence<T> sequence(T... items) {
		return new Sequence<>(new ArrayList<>(Arrays.asList(items)));
	}

	public static <T> Sequence<T> empty() {
		return new Sequence<>(Collections.<T>emptyList());
	}

	public static <T> Sequence<T> join(Iterable<? extends T> first, Iterable<? extends T> second) {
		return flatten(Arrays.<Iterable<? extends T>>asList(first, second));
	}

	public static <T> Sequence<T> flatten(Iterable<? extends Iterable<? extends T>> iterables) {
		return new Sequence<>(() -> new Iterator<T>() {
			private final Iterator<? extends Iterable<? extends T>> outer = iterables.iterator();
			private Iterator<? extends T> inner = Collections.emptyIterator();

			@Override
			public boolean hasNext() {
				while (!inner.hasNext() && outer.hasNext()) {
					inner = outer.next().iterator();
				}
				return inner.hasNext();
			}

			@Override
			public T next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				return inner.next();
			}
		});
	}
}
