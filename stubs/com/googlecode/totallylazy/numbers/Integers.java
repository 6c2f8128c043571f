/* Stand-in for the totallylazy library, which no registry here serves: only the members this project calls, written from its callers. */
package com.googlecode.totallylazy.numbers;

import com.googlecode.totallylazy.Sequence;
import com.googlecode.totallylazy.Sequences;

import java.util.Iterator;

public class Integers {
	/** An endless sequence counting up from start. */
	public static Sequence<Integer> range(int start) {
		return Sequences.sequence(() -> new Iterator<Integer>() {
			private int next = start;

			@Override
			public boolean hasNext() {
				return true;
			}

			@Override
			public Integer next() {
				return next++;
			}
		});
	}
}
