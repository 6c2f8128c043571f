/* Stand-in for the totallylazy library, which no registry here serves: only the members this project calls, written from its callers. */
package com.googlecode.totallylazy;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;

/** A lazy sequence: each pass walks its source again, and map, filter and take work element by element. */
public class Sequence<T> extends AbstractCollection<T> {
	/**
	 * Sequence keeps AbstractCollection's identity equals and hashCode here, so two sequences with
	 * the same items are not equal, unlike totallylazy, whose Sequence compares its items.
	 */
	private final Iterable<? extends T> source;

	protected Sequence(Iterable<? extends T> source) {
		this.source = source;
	}

	@Override
	@SuppressWarnings("unchecked")
	public Iterator<T> iterator() {
		return (Iterator<T>) source.iterator();
	}

	@Override
	public int size() {
		int size = 0;
		for (Iterator<T> iterator = iterator(); iterator.hasNext(); iterator.next()) {
			size++;
		}
		return size;
	}

	@Override
	public boolean isEmpty() {
		return !iterator().hasNext();
	}

	public <S> Sequence<S> map(Callable1<? super T, ? extends S> mapper) {
		return new Sequence<>(() -> new Iterator<S>() {
			private final Iterator<T> iterator = Sequence.this.iterator();

			@Override
			public boolean hasNext() {
				return iterator.hasNext();
			}

			@Override
			public S next() {
				return Functions.call(mapper, iterator.next());
			}
		});
	}

	public <S> Sequence<S> flatMap(Callable1<? super T, ? extends Iterable<? extends S>> mapper) {
		return Sequences.flatten(map(mapper));
	}

	public Sequence<T> filter(Predicate<? super T> predicate) {
		return new Sequence<>(() -> new Iterator<T>() {
			private final Iterator<T> iterator = Sequence.this.iterator();
			private T next;
			private boolean ready;

			@Override
			public boolean hasNext() {
				while (!ready && iterator.hasNext()) {
					next = iterator.next();
					ready = predicate.matches(next);
				}
				return ready;
			}

			@Override
			public T next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				ready = false;
				return next;
			}
		});
	}

	public Sequence<T> take(int count) {
		return new Sequence<>(() -> new Iterator<T>() {
			private final Iterator<T> iterator = Sequence.this.iterator();
			private int left = count;

			@Override
			public boolean hasNext() {
				return left > 0 && iterator.hasNext();
			}

			@Override
			public T next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				left--;
				return iterator.next();
			}
		});
	}

	/** Each item once, at its first place. */
	public Sequence<T> unique() {
		return new Sequence<>(() -> new LinkedHashSet<>(toList()).iterator());
	}

	public Sequence<T> join(Iterable<? extends T> other) {
		return Sequences.join(this, other);
	}

	public Option<T> find(Predicate<? super T> predicate) {
		for (T item : this) {
			if (predicate.matches(item)) {
				return Option.some(item);
			}
		}
		return Option.none();
	}

	public boolean exists(Predicate<? super T> predicate) {
		return find(predicate).isDefined();
	}

	public boolean forAll(Predicate<? super T> predicate) {
		return !exists(item -> !predicate.matches(item));
	}

	public int indexOf(Object item) {
		int index = 0;
		for (T each : this) {
			if (Objects.equals(each, item)) {
				return index;
			}
			index++;
		}
		return -1;
	}

	public <S> S fold(S seed, Callable2<? super S, ? super T, ? extends S> folder) {
		S result = seed;
		for (T item : this) {
			result = Functions.call(folder, result, item);
		}
		return result;
	}

	public T reduce(Callable2<? super T, ? super T, ? extends T> reducer) {
		Iterator<T> iterator = iterator();
		T result = iterator.next();
		while (iterator.hasNext()) {
			result = Functions.call(reducer, result, iterator.next());
		}
		return result;
	}

	public void each(Callable1<? super T, ?> action) {
		for (T item : this) {
			Functions.call(action, item);
		}
	}

	/** One pass over the source, where the collection copies would walk it twice (size, then items). */
	public List<T> toList() {
		List<T> list = new ArrayList<>();
		for (T item : this) {
			list.add(item);
		}
		return list;
	}

	@Override
	public Object[] toArray() {
		return toList().toArray();
	}

	@Override
	public <A> A[] toArray(A[] array) {
		return toList().toArray(array);
	}

	public Set<T> toSet() {
		return new LinkedHashSet<>(toList());
	}

	public List<T> toSortedList(Comparator<? super T> comparator) {
		List<T> list = toList();
		list.sort(comparator);
		return list;
	}

	public Sequence<T> sort(Comparator<? super T> comparator) {
		return new Sequence<>(() -> toSortedList(comparator).iterator());
	}

	public Sequence<T> reverse() {
		return new Sequence<>(() -> {
			List<T> list = toList();
			Collections.reverse(list);
			return list.iterator();
		});
	}

	/** Groups keep the order in which their keys first appear. */
	public <K> Sequence<Group<K, T>> groupBy(Callable1<? super T, ? extends K> keyOf) {
		return new Sequence<>(() -> {
			Map<K, List<T>> groups = new LinkedHashMap<>();
			for (T item : this) {
				groups.computeIfAbsent(Functions.call(keyOf, item), key -> new ArrayList<>()).add(item);
			}
			List<Group<K, T>> result = new ArrayList<>();
			groups.forEach((key, items) -> result.add(new Group<>(key, items)));
			return result.iterator();
		});
	}

	/** The first holds the items that match, the second the rest, each in order. */
	public Pair<Sequence<T>, Sequence<T>> partition(Predicate<? super T> predicate) {
		return Pair.pair(filter(predicate), filter(item -> !predicate.matches(item)));
	}

	public String toString(String separator) {
		StringJoiner joiner = new StringJoiner(separator);
		for (T item : this) {
			joiner.add(String.valueOf(item));
		}
		return joiner.toString();
	}
}
