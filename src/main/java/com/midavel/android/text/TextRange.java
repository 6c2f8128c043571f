package com.midavel.android.text;

import com.googlecode.totallylazy.Option;

import java.util.ArrayList;
import java.util.List;

/**
 * A half-open range [start, end) of character positions in a text.
 * Two ranges overlap when each starts before the other ends, so an empty range overlaps the ranges
 * it lies strictly inside.
 */
public class TextRange implements Comparable<TextRange> {
	public final int start;
	public final int end;

	public TextRange(int start, int end) {
		this.start = start;
		this.end = end;
	}

	public int length() {
		return end - start;
	}

	/**
	 * Whether the character at the position is in the range.
	 */
	public boolean contains(int position) {
		// The end is excluded: [2,5) contains 2, 3 and 4.
		return start <= position && position < end;
	}

	/**
	 * Whether the other range lies wholly inside this one.
	 */
	public boolean contains(TextRange other) {
		return start <= other.start && other.end <= end;
	}

	/**
	 * Whether the position is in the range or at its end, as a caret can be.
	 */
	public boolean include(int position) {
		// Unlike contains, [2,5) includes 5.
		return start <= position && position <= end;
	}

	/**
	 * The smallest range that covers both ranges.
	 */
	public TextRange span(TextRange other) {
		return new TextRange(Math.min(start, other.start), Math.max(end, other.end));
	}

	/**
	 * The non-empty parts of this range outside the other one, in order: none, one or two.
	 */
	public Iterable<TextRange> subtract(TextRange other) {
		List<TextRange> pieces = new ArrayList<>();
		// An empty or disjoint other leaves this range whole; an empty range gives no piece.
		if (other.length() == 0 || !overlaps(other)) {
			if (length() > 0) {
				pieces.add(new TextRange(start, end));
			}
			return pieces;
		}
		// Example: [0,10) minus [3,5) gives [0,3) and [5,10); minus [0,12) gives none.
		if (start < other.start) {
			pieces.add(new TextRange(start, other.start));
		}
		if (other.end < end) {
			pieces.add(new TextRange(other.end, end));
		}
		return pieces;
	}

	/**
	 * The common part of both ranges, none when they don't overlap.
	 */
	public Option<TextRange> intersection(TextRange other) {
		if (!overlaps(other)) {
			return Option.none();
		}
		// Example: [0,5) and [3,8) give [3,5); touching [0,3) and [3,5) give none.
		return Option.some(new TextRange(Math.max(start, other.start), Math.min(end, other.end)));
	}

	boolean overlaps(TextRange other) {
		// Example: [0,3) and [3,5) don't overlap; [2,2) overlaps [0,5) but not [2,5).
		return start < other.end && other.start < end;
	}

	@Override
	public int compareTo(TextRange other) {
		// Orders by start, then end; subclass ranges with the same ends compare 0 yet may differ
		// in equals.
		int byStart = Integer.compare(start, other.start);
		return byStart != 0 ? byStart : Integer.compare(end, other.end);
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		// Same class needed, so a TextRange never equals a SpanRange with the same ends, keeping
		// equals symmetric.
		if (other == null || other.getClass() != getClass()) {
			return false;
		}
		TextRange range = (TextRange) other;
		return start == range.start && end == range.end;
	}

	@Override
	public int hashCode() {
		// Example: [1,2) hashes to 33.
		return 31 * start + end;
	}

	@Override
	public String toString() {
		return "[" + start + ", " + end + ")";
	}
}
