/* Stand-in for the totallylazy library, which no registry here serves: only the members this project calls, written from its callers. */
package com.googlecode.totallylazy;

import java.util.Objects;

public class Pair<F, S> {
	private final F first;
	private final S second;

	private Pair(F first, S second) {
		this.first = first;
		this.second = second;
	}

	public static <F, S> Pair<F, S> pair(F first, S second) {
		return new Pair<>(first, second);
	}

	public F first() {
		return first;
	}

	public S second() {
		return second;
	}

	public <N> Pair<N, S> first(Callable1<? super F, ? extends N> mapper) {
		return pair(Functions.call(mapper, first), second);
	}

	public <N> Pair<F, N> second(Callable1<? super S, ? extends N> mapper) {
		return pair(first, Functions.call(mapper, second));
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Pair && Objects.equals(first, ((Pair<?, ?>) other).first)
				&& Objects.equals(second, ((Pair<?, ?>) other).second);
	}

	@Override
	public int hashCode() {
		return Objects.hash(first, second);
	}

	@Override
	public String toString() {
		return "[" + first + ", " + second + "]";
	}
}
