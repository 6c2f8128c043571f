package com.midavel.android.text;

import com.googlecode.totallylazy.Option;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A set of text ranges that answers which of them overlap a given range.
 * The ranges are kept in a list sorted by start, then end; adding a range that is already held
 * (equal to one in the set) changes nothing.
 */
public class IntervalTree<T extends TextRange> {
	private final List<T> intervals = new ArrayList<>();

	public IntervalTree() {
	}

	public IntervalTree(Collection<? extends T> intervals) {
		for (T interval : intervals) {
			add(interval);
		}
	}

	public void add(T interval) {
		// contains uses equals, so a SpanRange with another span at the same ends is still added.
		if (intervals.contains(interval)) {
			return;
		}
		// Placed after ranges that sort equal, so those keep their adding order.
		intervals.add(insertionIndex(interval), interval);
	}

	public void remove(T interval) {
		// Removes the first range equal to it; nothing happens when none is.
		intervals.remove(interval);
	}

	/**
	 * A held range with exactly the start and end of the given one.
	 */
	public Option<T> find(TextRange range) {
		for (T interval : intervals) {
			// Sorted by start, so once starts pass the wanted one no match can follow.
			if (interval.start > range.start) {
				break;
			}
			if (interval.start == range.start && interval.end == range.end) {
				return Option.some(interval);
			}
		}
		return Option.none();
	}

	/**
	 * The first held range, in start order, that overlaps the given one.
	 */
	public Option<T> findIntersection(TextRange range) {
		List<T> found = findIntersections(range);
		return found.isEmpty() ? Option.<T>none() : Option.some(found.get(0));
	}

	/**
	 * All held ranges that overlap the given one, in start order.
	 */
	public List<T> findIntersections(TextRange range) {
		List<T> found = new ArrayList<>();
		for (T interval : intervals) {
			// A range starting at or after the query's end can't overlap, nor can any later one.
			if (interval.start >= range.end) {
				break;
			}
			if (interval.overlaps(range)) {
				found.add(interval);
			}
		}
		return found;
	}

	/**
	 * All held ranges, ordered by start, then end.
	 */
	public List<T> collectIntervals() {
		return new ArrayList<>(intervals);
	}

	/** The index after the last held range that doesn't sort after the given one. */
	private int insertionIndex(T interval) {
		int low = 0;
		int high = intervals.size();
		while (low < high) {
			// The unsigned shift keeps the midpoint right even if low + high overflows.
			int middle = (low + high) >>> 1;
			// <= 0 moves past equal-sorting ranges. Example: held [0,2), [0,5), [3,4); another
			// [0,5) goes to index 2.
			if (intervals.get(middle).compareTo(interval) <= 0) {
				low = middle + 1;
			} else {
				high = middle;
			}
		}
		return low;
	}
}
