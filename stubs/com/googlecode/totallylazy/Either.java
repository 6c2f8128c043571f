/* Stand-in for the totallylazy library, which no registry here serves: only the members this project calls, written from its callers. */
package com.googlecode.totallylazy;

import java.util.NoSuchElementException;
import java.util.concurrent.Callable;

public final class Either<L, R> {
	private final boolean isRight;
	private final L left;
	private final R right;

	private Either(boolean isRight, L left, R right) {
		this.isRight = isRight;
		this.left = left;
		this.right = right;
	}

	public static <L, R> Either<L, R> left(L value) {
		return new Either<>(false, value, null);
	}

	public static <L, R> Either<L, R> right(R value) {
		return new Either<>(true, null, value);
	}

	/** An exception thrown by the callable becomes the left value. */
	public static <R> Either<Exception, R> either(Callable<? extends R> callable) {
		try {
			return right(callable.call());
		} catch (Exception e) {
			return left(e);
		}
	}

	public boolean isLeft() {
		return !isRight;
	}

	public boolean isRight() {
		return isRight;
	}

	public L left() {
		if (isRight) {
			throw new NoSuchElementException("right: " + right);
		}
		return left;
	}

	public R right() {
		if (!isRight) {
			throw new NoSuchElementException("left: " + left);
		}
		return right;
	}

	public <S> Either<L, S> map(Callable1<? super R, ? extends S> mapper) {
		return isRight ? right(Functions.call(mapper, right)) : left(left);
	}

	public <S> S map(Callable1<? super L, ? extends S> leftMapper, Callable1<? super R, ? extends S> rightMapper) {
		return isRight ? Functions.call(rightMapper, right) : Functions.call(leftMapper, left);
	}

	public <S> Either<S, R> mapLeft(Callable1<? super L, ? extends S> mapper) {
		return isRight ? right(right) : left(Functions.call(mapper, left));
	}

	public Option<R> rightOption() {
		return isRight ? Option.some(right) : Option.none();
	}

	@Override
	public String toString() {
		return isRight ? "right(" + right + ")" : "left(" + left + ")";
	}
}
