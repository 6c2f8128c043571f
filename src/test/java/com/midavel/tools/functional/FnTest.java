/*
 * Exercises Fn's helpers: typed array map and filter, enforce, Either wrapping and splitting,
 * cast-based dispatch and the OptionMatcher chains.
 */
package com.midavel.tools.functional;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.googlecode.totallylazy.Either;
import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.Pair;
import com.googlecode.totallylazy.Sequence;
import com.googlecode.totallylazy.Sequences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class FnTest {
	@Test
	public void arrayMapAndFilterKeepTheFunctionsDeclaredTypes() {
		String[] mapped = Fn.map(new Object[]{1, null}, Fn.ToString);
		// null maps to the text null, and the result can be held as String[], the function's
		// result type.
		assertArrayEquals(new String[]{"1", "null"}, mapped);

		Integer[] big = Fn.filter(new Integer[]{1, 5, 9}, new Fn.Filter<Integer>() {
			@Override
			public Boolean apply(Integer arg) {
				return arg > 3;
			}
		});
		assertArrayEquals(new Integer[]{5, 9}, big);
	}

	@Test
	public void aFailedEnforcementStopsTheCaller() {
		Fn.enforce(true, "unused");
		try {
			Fn.enforce(false, "broken");
			fail();
		} catch (RuntimeException e) {
			// The message is carried by the cause of the thrown exception, not by the exception
			// itself.
			assertEquals("broken", e.getCause().getMessage());
		}
	}

	@Test
	public void eithersCarryExceptionsAndSplitApart() {
		// either turns a thrown exception into a Left: x and 1 give the string x1, which fails to
		// parse, while 2 and 1 give 21.
		Either<Exception, Integer> bad = Fn.<String, String, Integer>either((a, b) -> Integer.parseInt(a + b)).apply("x", "1");
		Either<Exception, Integer> good = Fn.<String, String, Integer>either((a, b) -> Integer.parseInt(a + b)).apply("2", "1");

		assertTrue(bad.left() instanceof NumberFormatException);
		assertEquals(Integer.valueOf(21), good.right());

		Pair<Sequence<Integer>, Sequence<Exception>> parts = Fn.partitionEithers(Sequences.sequence(good, bad, good));
		// Rights come first and in order, 21 and 21, and the one Left comes second.
		assertEquals(Arrays.asList(21, 21), parts.first().toList());
		assertEquals(1, parts.second().size());

		List<String> seen = new ArrayList<>();
		Fn.eitherSwitch(bad, e -> seen.add("left"), v -> seen.add("right"));
		assertEquals(Arrays.asList("left"), seen);
	}

	@Test
	public void castsAndDispatchPickTheMatchingHandler() {
		assertEquals(Option.none(), Fn.tryCast("s", Integer.class));
		// Handlers are tried in the order given, so 3 meets Number before Integer and gets number
		// 3.
		assertEquals("number 3", Fn.castMap(3, () -> "other",
				Fn.castMapper(String.class, s -> "string " + s),
				Fn.castMapper(Number.class, n -> "number " + n),
				Fn.castMapper(Integer.class, n -> "integer " + n)));
		// A Character matches no handler, so the fallback supplier answers.
		assertEquals("other", Fn.castMap('c', () -> "other", Fn.castMapper(Number.class, n -> "number")));

		// Without a BA handler a (B, A) pair reaches AB with the A value first.
		String ba = Fn.<Integer, String, Object, String>multiDispatchMap(Integer.class, "s", 1,
				(a, b) -> "AA", (a, b) -> "AB " + a + b, (a, b) -> "BB");
		// The String s was passed before the Integer 1, yet AB sees a as 1 and b as s.
		assertEquals("AB 1s", ba);
	}

	@Test
	public void optionMatcherTriesTheNextOptionOnlyWhenEmpty() {
		List<String> seen = new ArrayList<>();
		// The first Option is empty, so its caseSome is skipped and the some(next) from
		// caseNoneTry feeds the following caseSome.
		Fn.OptionMatcher.optionSwitch(Option.<String>none())
				.caseSome(s -> seen.add("first " + s))
				.caseNoneTry(Option.some("next"))
				.caseSome(s -> seen.add(s));
		Fn.OptionMatcher.optionSwitch(Option.some("first"))
				.caseNoneTry(Option.some("next"))
				.caseSome(s -> seen.add(s))
				.caseNone(() -> seen.add("none"));
		// With the second Option empty, the two-option matcher takes caseNone.
		Fn.OptionMatcher2.optionSwitch(Option.some(1), Option.none())
				.caseSome((a, b) -> seen.add("both"))
				.caseNone(() -> seen.add("one missing"));

		assertEquals(Arrays.asList("next", "none", "one missing"), seen);
	}
}
