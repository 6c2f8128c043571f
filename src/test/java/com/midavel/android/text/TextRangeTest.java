package com.midavel.android.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import com.googlecode.totallylazy.Option;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class TextRangeTest {
	@Test
	public void subtractLeavesTheNonEmptyPiecesOutsideInOrder() {
		assertEquals(ranges(0, 3, 5, 10), list(range(0, 10).subtract(range(3, 5))));
		assertEquals(ranges(0, 5), list(range(0, 10).subtract(range(5, 15))));
		assertEquals(ranges(0, 5), list(range(0, 10).subtract(range(5, 10))));
		assertEquals(ranges(7, 10), list(range(5, 10).subtract(range(0, 7))));
		assertEquals(ranges(), list(range(2, 8).subtract(range(0, 10))));
		assertEquals(ranges(0, 10), list(range(0, 10).subtract(range(20, 30))));
		assertEquals(ranges(0, 10), list(range(0, 10).subtract(range(3, 3))));
	}

	@Test
	public void intersectionAndSpan() {
		assertEquals(Option.some(range(5, 10)), range(0, 10).intersection(range(5, 15)));
		assertEquals(Option.some(range(3, 5)), range(0, 10).intersection(range(3, 5)));
		assertFalse(range(0, 5).intersection(range(5, 10)).isDefined());
		assertFalse(range(0, 5).intersection(range(7, 10)).isDefined());
		assertEquals(range(2, 12), range(7, 12).span(range(2, 6)));
		assertEquals(range(0, 10), range(3, 5).span(range(0, 10)));
	}

	@Test
	public void intervalTreeFindsExactAndOverlappingRanges() {
		TextRange wide = range(0, 10);
		TextRange middle = range(5, 15);
		TextRange late = range(20, 30);
		IntervalTree<TextRange> tree = new IntervalTree<>(Arrays.asList(late, middle, range(5, 8), wide));
		tree.add(range(5, 15));

		assertEquals(ranges(0, 10, 5, 8, 5, 15, 20, 30), tree.collectIntervals());
		assertSame(middle, tree.find(range(5, 15)).get());
		assertFalse(tree.find(range(5, 14)).isDefined());
		assertEquals(ranges(0, 10, 5, 8, 5, 15, 20, 30), tree.findIntersections(range(7, 21)));
		assertEquals(ranges(5, 15), tree.findIntersections(range(10, 20)));
		assertSame(wide, tree.findIntersection(range(2, 3)).get());
		assertFalse(tree.findIntersection(range(30, 40)).isDefined());

		tree.remove(middle);
		assertFalse(tree.find(range(5, 15)).isDefined());
		assertEquals(ranges(), tree.findIntersections(range(10, 20)));
	}

	private static TextRange range(int start, int end) {
		return new TextRange(start, end);
	}

	/** Ranges from pairs of bounds. */
	private static List<TextRange> ranges(int... bounds) {
		List<TextRange> ranges = new ArrayList<>();
		for (int i = 0; i < bounds.length; i += 2) {
			ranges.add(range(bounds[i], bounds[i + 1]));
		}
		return ranges;
	}

	private static List<TextRange> list(Iterable<TextRange> ranges) {
		List<TextRange> list = new ArrayList<>();
		ranges.forEach(list::add);
		return list;
	}
}
