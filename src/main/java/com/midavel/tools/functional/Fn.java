/*
 * Generic functional helpers built on totallylazy's Option, Either, Pair, Sequence and Callable
 * types, plus a few RxJava and Android hooks. Callbacks come in as Unary, Binary and the Void
 * interfaces; static methods such as map, filter and fold loop over collections or arrays with
 * them. The ifSome, ifLeft, castSwitch and multiDispatchMap helpers pick a callback by presence,
 * Either side or runtime class. The enforce overloads all lead to one Runnable-based check. Box
 * and LockBox hold one mutable value, and the matcher classes allow chained case calls.
 */
package com.midavel.tools.functional;

import android.view.View;

import com.midavel.tools.reflection.GenericParameterPair;
import com.midavel.tools.reflection.GenericParameterTriplet;
import com.googlecode.totallylazy.Callable1;
import com.googlecode.totallylazy.Callable2;
import com.googlecode.totallylazy.Either;
import com.googlecode.totallylazy.Function2;
import com.googlecode.totallylazy.Functions;
import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.Pair;
import com.googlecode.totallylazy.Sequence;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.ArrayUtils;

import rx.functions.Action2;

public abstract class Fn
{
	public static interface Procedure<T> {
		public T call();
	}

	public static interface VoidProcedure {
		public void call();
	}

	public static interface VoidUnary<T> {
		public void apply(T arg);
	}

	public static interface VoidBinary<A,B> {
		public void apply(A arg, B arg2);
	}

	public static abstract class Unary<ReturnValue,Argument> extends GenericParameterPair<ReturnValue,Argument> {
		private Class getReturnValueClass(){
			return getFirst();
		}
		private Class getArgumentClass(){
			return getSecond();
		}
		public abstract ReturnValue apply(Argument arg);
	}

	public static abstract class Binary<ReturnValue,A,B> extends GenericParameterTriplet<ReturnValue,A,B> {
		public abstract ReturnValue apply(A a, B b);
	}

	public static abstract class Folder<ReturnValue, Argument> extends Binary<ReturnValue,ReturnValue,Argument> {}

	public static abstract class Filter<Argument> extends Unary<Boolean,Argument> {}

	public static abstract class BooleanFolder extends Folder<Boolean,Boolean> {}

	public static final BooleanFolder And = new BooleanFolder() {
		public Boolean apply(Boolean a, Boolean b) { return a && b; }
	};

	public static final BooleanFolder Or = new BooleanFolder() {
		public Boolean apply(Boolean a, Boolean b) { return a || b; }
	};

	@SuppressWarnings("unchecked")
	public static final Unary<String,Object> ToString = new Unary<String, Object>() {
		public String apply(Object arg) {
			return (arg != null) ? arg.toString() : "null";
		}
	};

	public static final Unary<String,Class> ClassSimpleName = new Unary<String, Class>() {
		public String apply(Class cls) {
			return (cls != null) ? cls.getSimpleName() : "null";
		}
	};

	/**
	 * Single mutable slot, handy as a capture target for anonymous classes. toString goes through
	 * String.format("%s"), so an empty box prints "null".
	 */
	public static class Box<T> {
		T value = null;
		public Box(){}
		public Box(T itValue) { put(itValue); }
		public T get(){
			return value;
		}
		public void put(T val){
			value = val;
		}
		@Override
		public String toString() {
			return String.format("%s",value);
		}
	}

	/**
	 * Every accessor locks on the box itself. execute keeps that lock while the handler runs, so a
	 * get or put from another thread waits until the handler returns.
	 */
	public static class LockBox<T> extends Box<T> {
		public LockBox(){}
		public LockBox(T itValue) { super(itValue); }
		@Override
		synchronized public T get(){
			return super.get();
		}
		@Override
		synchronized public void put(T val){
			super.put(val);
		}

		@Override
		synchronized public String toString() {
			return super.toString();
		}

		public synchronized void execute(VoidUnary<T> handler) {
			handler.apply(value);
		}

	}

	/**
	 * Keeps the input's iteration order, one output per input element. The result is always a new
	 * LinkedList, whatever collection type is passed.
	 */
	public static <T,U> Collection<U> map(Collection<T> collection, Unary<U,T> mapper) {
		Collection<U> result = new LinkedList<U>();

		for (T var: collection) {
			result.add(mapper.apply(var));
		}

		return result;
	}

	/**
	 * The output array's component type comes from mapper.getReturnValueClass(), not from T or U.
	 * The returned array always has the same length as the input.
	 */
	public static <T,U> U[] map(T[] collection, Unary<U,T> mapper) {
		@SuppressWarnings("unchecked")
		U[] arr = (U[])Array.newInstance(mapper.getReturnValueClass(), collection.length);
		for (int i = 0; i < collection.length; i++) {
			arr[i] = mapper.apply(collection[i]);
		}
		return arr;
	}

	/**
	 * The returned object is always a LinkedList cast to C, whatever concrete collection the
	 * caller passed in.
	 */
	public static <T,C extends Collection<T>> C filter(C collection, Unary<Boolean,T> filter) {
		Collection<T> result = new LinkedList<T>();

		for (T var: collection) {
			if (filter.apply(var)) {
				result.add(var);
			}
		}

		return (C) result;
	}

    /**
     * Starts from a zero-length array typed by filter.getArgumentClass(), and ArrayUtils.add
     * returns a new array one element longer for each match. With no matches the result is the
     * empty array.
     */
    public static <T> T[] filter(T[] collection, Unary<Boolean,T> filter) {
        @SuppressWarnings("unchecked")
        T[] result = (T[]) Array.newInstance(filter.getArgumentClass(),0);

        for (T var: collection) {
            if (filter.apply(var)) {
                result = ArrayUtils.add(result,var);
            }
        }

        return result;
    }

	/**
	 * Left fold: each step feeds the running result and the next element to folder. For example,
	 * [1,2,3] with initial 0 and addition gives ((0+1)+2)+3 = 6. An empty array returns initial
	 * unchanged.
	 */
	public static <T,Result> Result fold(T[] array, Result initial, Binary<Result,Result,T> folder) {
		Result result = initial;
		for (T var: array) {
			result = folder.apply(result, var);
		}
		return result;
	}

	public static <T,U> void ifSome(Option<T> maybe,VoidBinary<T,U> code, U context) {
		if(maybe.isDefined()) {
			code.apply(maybe.get(),context);
		}
	}

	/**
	 * The option's value is only a gate here: code receives arg, never the wrapped value.
	 */
	public static <T,U> void ifSome(Option<T> maybe,VoidUnary<U> code, U arg) {
		if(maybe.isDefined()) {
			code.apply(arg);
		}
	}

	public static <T> void ifSome(Option<T> maybe,VoidUnary<T> code) {
		if(maybe.isDefined()) {
			code.apply(maybe.get());
		}
	}

	/**
	 * Runs code only when both options are defined. If either is empty, nothing runs.
	 */
	public static <A,B> void ifSome(final Option<A> ma,final Option<B> mb, final Action2<A,B> code) {
		if(ma.isDefined() && mb.isDefined()) {
			code.call(ma.get(),mb.get());
		}
	}

	public static <T> void ifNone(Option<T> maybe, Runnable code) {
		if (!maybe.isDefined()) {
			code.run();
		}
	}

	public static <L,R> void ifLeft(Either<L,R> either, VoidUnary<L> code) {
		if(either.isLeft()) {
			code.apply(either.left());
		}
	}

	public static <L,R> void ifRight(Either<L,R> either, VoidUnary<R> code) {
		if(either.isRight()) {
			code.apply(either.right());
		}
	}

	/**
	 * At most one branch runs: left is tested first, so right is reached only when isLeft() is
	 * false.
	 */
	public static <L,R> void eitherSwitch(Either<L,R> either, VoidUnary<L> leftCode, VoidUnary<R> rightCode) {
		if(either.isLeft()) {
			leftCode.apply(either.left());
		} else if(either.isRight()) {
			rightCode.apply(either.right());
		}
	}

	/**
	 * Builds a function for use in mapping. A null arg or one that is not an instance of cast
	 * gives none, because tryCast's isInstance check fails. Otherwise code is applied to the cast
	 * value.
	 */
	public static <A,B,C> Callable1<A,Option<C>> tryApply(final Class<B> cast, final Callable1<B,C> code) {
		return new Callable1<A,Option<C>>() {
			@Override
			public Option<C> call(A arg) throws Exception {
				return Option.option(arg).flatMap(
					tryCast(cast)
				).map(code);
			}
		};
	}

	/**
	 * The returned handler does not run code at once. It queues it with View.post, so it runs
	 * later on the thread that handles that view's messages, receiving the same view.
	 */
	public static VoidUnary<View> onUiThread(final VoidUnary<View> code) {
		return new VoidUnary<View>() {
			@Override
			public void apply(View arg) {
				arg.post(new Runnable() {
					@Override
					public void run() {
						code.apply(arg);
					}
				});
			}
		};
	}

	/**
	 * Lets a side effect be used where a Callable is expected. The result is always null.
	 */
	public static<T> Callable<T> toCallable(final VoidProcedure code) {
		return new Callable<T>() {
			@Override
			public T call() throws Exception {
				code.call();
				return null;
			}
		};
	}

	/**
	 * Pass-through: runs code for its effect, then returns the same argument, so it can sit inside
	 * a mapping chain without changing the values.
	 */
	public static<T> Callable1<T,T> toCallable(final VoidUnary<T> code) {
		return new Callable1<T,T>() {
			@Override
			public T call(T arg) throws Exception {
				code.apply(arg);
				return arg;
			}
		};
	}

	public static<A,B,R> Callable2<B,A,R> flip(final Callable2<A,B,R> callable) {
		return new Callable2<B, A, R>() {
			@Override
			public R call(B p1, A p2) throws Exception {
				return callable.call(p2, p1);
			}
		};
	}

	public static<A,R> R let(A arg, Callable1<A,R> callable) {
		return Functions.call(callable, arg);
	}

	/**
	 * Any Exception from callable becomes a left value instead of propagating, and a normal result
	 * becomes a right value.
	 */
	public static<A,B,R> Function2<A,B,Either<Exception,R>> either(final Callable2<A,B,R> callable) {
		return Functions.function(new Callable2<A, B, Either<Exception, R>>() {
			@Override
			public Either<Exception, R> call(A a, B b) throws Exception {
				try {
					return Either.right(callable.call(a, b));
				} catch(Exception e) {
					return Either.left(e);
				}
			}
		});
	}

	@SafeVarargs
	@SuppressWarnings("unchecked")
	public static <T> void castSwitch(final T value, final CastSwitchClauseNoreturn<? extends T>... clauses) {
		for(CastSwitchClauseNoreturn<? extends T> clause: clauses) {
			if (clause.tClass.isAssignableFrom(value.getClass())){
				clause.handler.apply(value);
			}
		}
	}

	public static<T> CastSwitchClauseNoreturn<T> castCase(Class<T> tClass, VoidUnary<T> handler) {
		return new CastSwitchClauseNoreturn<T>(tClass,handler);
	}

    @SafeVarargs
    public static <T,R> R castMap(final T value, final Callable<R> fallback, final CastSwitchClause<? extends T,R>... clauses) {
        for(CastSwitchClause<? extends T,R> clause: clauses) {
            if (clause.tClass.isAssignableFrom(value.getClass())){
                return Functions.call(clause.mapper,value);
            }
        }
        return Functions.call(fallback);
    }

	public static<T,R> CastSwitchClause<T,R> castMapper(Class<T> tClass, Callable1<T,R> mapper) {
		return new CastSwitchClause<T,R>(tClass,mapper);
	}

	public static<A,B> Option<B> tryCast(A instance, Class<B> cast) {
		return (cast.isInstance(instance)) ? Option.some(cast.cast(instance)) : Option.<B>none();
	}

	public static<A,B> Callable1<A,Option<B>> tryCast(final Class<B> cast) {
		return new Callable1<A,Option<B>>() {
			@Override
			public Option<B> call(A arg) throws Exception {
				return tryCast(arg,cast);
			}
		};
	}

	/**
	 * arg1 and arg2 count as A when aclass accepts their runtime class, and as B otherwise; no B
	 * class is checked. Both arguments must be non-null.
	 */
	public static<A extends C, B extends C, C, R> R multiDispatchMap(
		Class<A> aclass
		, C arg1
		, C arg2
		, Callable2<A,A,R> handlerAA
		, Callable2<A,B,R> handlerAB
		, Callable2<B,A,R> handlerBA
		, Callable2<B,B,R> handlerBB) {

		if (aclass.isAssignableFrom(arg1.getClass())) {
			return (aclass.isAssignableFrom(arg2.getClass())) ?
				Functions.call(handlerAA,arg1,arg2) :
				Functions.call(handlerAB,arg1,arg2) ;
		} else {
			return (aclass.isAssignableFrom(arg2.getClass())) ?
				Functions.call(handlerBA,arg1,arg2) :
				Functions.call(handlerBB,arg1,arg2);
		}
	}

	/**
	 * With no BA handler, the B-then-A case reuses handlerAB with the arguments swapped, so
	 * handlerAB always gets the A-side value first. For example, arg1 of class B and arg2 of class
	 * A calls handlerAB(arg2, arg1).
	 */
	public static<A extends C, B extends C, C, R> R multiDispatchMap(
		Class<A> aclass
		, C arg1
		, C arg2
		, Callable2<A,A,R> handlerAA
		, Callable2<A,B,R> handlerAB
		, Callable2<B,B,R> handlerBB) {

		if (aclass.isAssignableFrom(arg1.getClass())) {
			return (aclass.isAssignableFrom(arg2.getClass())) ?
				Functions.call(handlerAA,arg1,arg2) :
				Functions.call(handlerAB,arg1,arg2) ;
		} else {
			return (aclass.isAssignableFrom(arg2.getClass())) ?
				Functions.call(handlerAB,arg2,arg1) :
				Functions.call(handlerBB,arg1,arg2);
		}
	}

	/**
	 * Either.map takes one function for the left side and one for the right. The outer map picks
	 * arg1's side and the inner map picks arg2's, which gives four handlers.
	 */
	public static<A,B,R> R multiDispatchMap(
		Either<A,B> arg1
		,Either<A,B> arg2
		, Callable2<A,A,R> handlerAA
		, Callable2<A,B,R> handlerAB
		, Callable2<B,A,R> handlerBA
		, Callable2<B,B,R> handlerBB) {

		return arg1.map(
			(A a) -> arg2.map(
				(A ab) -> Functions.call(handlerAA,a,ab)
				,(B bb) -> Functions.call(handlerAB,a,bb)
			)
			,(B b) -> arg2.map(
				(A ab) -> Functions.call(handlerBA,b,ab)
				,(B bb) -> Functions.call(handlerBB,b,bb)
			)
		);
	}

	/**
	 * As in the class-based version, the right-then-left case goes to handlerAB with swapped
	 * arguments (ab, b), so the left value always comes first.
	 */
	public static<A,B,R> R multiDispatchMap(
		Either<A,B> arg1
		,Either<A,B> arg2
		, Callable2<A,A,R> handlerAA
		, Callable2<A,B,R> handlerAB
		, Callable2<B,B,R> handlerBB) {

		return arg1.map(
			(A a) -> arg2.map(
				(A ab) -> Functions.call(handlerAA,a,ab)
				,(B bb) -> Functions.call(handlerAB,a,bb)
			)
			,(B b) -> arg2.map(
				(A ab) -> Functions.call(handlerAB,ab,b)
				,(B bb) -> Functions.call(handlerBB,b,bb)
			)
		);
	}

	private static final class EnforcementFailedException extends RuntimeException {
		public EnforcementFailedException(String message) {
			super(message);
		}
	}

	public static void enforce(boolean condition) {
		enforce(condition,"enforcement failed");
	}

	public static void enforce(boolean condition, String message) {
		enforce(condition,EnforcementFailedException.class,message);
	}

	public static void enforce(boolean condition, Callable<String> messageMaker) {
		enforce(condition,EnforcementFailedException.class,messageMaker);
	}

	public static void enforce(boolean condition, Class<? extends Exception> exceptionType, String message) {
		enforce(condition,exceptionType,() -> message);
	}

	/**
	 * A failed check throws, through this overload and the ones that delegate to it.
	 * messageMaker runs only when the condition is false.
	 */
	public static void enforce(boolean condition, Class<? extends Exception> exceptionType, Callable<String> messageMaker) {
		// The Runnable runs only when the check fails. A checked exception from messageMaker, or
		// from throwException, is wrapped in a RuntimeException; a RuntimeException passes through
		// unchanged.
		enforce(condition,() -> {
			try {
				throwException(exceptionType,messageMaker.call());
			} catch (Exception e) {
				throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
			}
		});
	}

	/**
	 * Base of every enforce overload: code runs only when condition is false.
	 */
	public static void enforce(boolean condition, Runnable code) {
		if(!condition) {
			code.run();
		}
	}

	/**
	 * The throw sits inside the try, so the catch also receives the successfully built exception.
	 * Callers therefore always get a RuntimeException whose cause is either the requested
	 * exception or the reflection failure, such as a missing String constructor. The stack trace
	 * is printed first.
	 */
	public static void throwException(Class<? extends Exception> excType, String message) {
		try {
			throw excType.getConstructor(String.class).newInstance(message);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	public static<T> void forEach(Iterable<T> coll, VoidUnary<T> code) {
		for(T val: coll) {
			code.apply(val);
		}
	}

	/**
	 * Unpacks the pair into two arguments for code. The curried overload below wraps this for use
	 * in mapping.
	 */
	public static<A,B,C,D> Pair<C,D> pairToPair(Pair<A,B> pair, Callable2<A,B,Pair<C,D>> code) {
		return Functions.call(code,pair.first(),pair.second());
	}

	public static<A,B,C,D> Callable1<Pair<A,B>,Pair<C,D>> pairToPair(final Callable2<A,B,Pair<C,D>> code) {
		return new Callable1<Pair<A,B>, Pair<C, D>>() {
			@Override
			public Pair<C, D> call(Pair<A, B> argument) throws Exception {
				return pairToPair(argument,code);
			}
		};
	}

	public static<F,S,R> R pairToValue(Pair<F,S> pair, Callable2<F,S,R> code) {
		return Functions.call(code,pair.first(),pair.second());
	}

	public static<F,S,R> Callable1<Pair<F,S>,R> pairToValue(final Callable2<F,S,R> code) {
		return new Callable1<Pair<F, S>, R>() {
			@Override
			public R call(Pair<F, S> arg) throws Exception {
				return pairToValue(arg,code);
			}
		};
	}

	public static<A,B> void forPair(Pair<A,B> pair, VoidBinary<A,B> code) {
		code.apply(pair.first(),pair.second());
	}

	/**
	 * Partitions on isRight: the first sequence holds the right values and the second holds the
	 * left exceptions, each in input order.
	 */
	public static<A> Pair<Sequence<A>,Sequence<Exception>> partitionEithers(Sequence<Either<Exception,A>> coll) {
		return coll.partition((Either<Exception,A> e) -> e.isRight())
			.first((Sequence<Either<Exception,A>> c) -> c.map((Either<Exception,A> e) -> e.right()))
			.second((Sequence<Either<Exception,A>> c) -> c.map((Either<Exception,A> e) -> e.left()));
	}

	/**
	 * compose(f, g) and pipe(g, f) build the same function, g then f; only the argument order
	 * differs.
	 */
	public static<A,B,C> Callable1<A,C> compose(final Callable1<B,C> f, final Callable1<A,B> g) {
		return new Callable1<A, C>() {
			@Override
			public C call(A arg) throws Exception {
				return f.call(g.call(arg));
			}
		};
	}

	public static<A,B,C> Callable1<A,C> pipe(final Callable1<A,B> g, final Callable1<B,C> f) {
		return new Callable1<A, C>() {
			@Override
			public C call(A arg) throws Exception {
				return f.call(g.call(arg));
			}
		};
	}

	public static<T> T identity(T value) {
		return value;
	}

	/**
	 * Built only through castCase. Raw field types let castSwitch pass a T value to a handler
	 * typed for a subtype.
	 */
	@SuppressWarnings({"unchecked"})
	public static class CastSwitchClauseNoreturn<T> {
		private final Class tClass;
		private final VoidUnary handler;
		private CastSwitchClauseNoreturn(Class<T> tClass
										 ,VoidUnary<T> handler) {
			this.tClass = tClass;
			this.handler = handler;
		}
	}

	/**
	 * Built only through castMapper. The mapper is stored as taking Object so castMap can pass
	 * value without a cast; a clause is used only after its class check passes.
	 */
	public static class CastSwitchClause<T,R> {
		private final Class tClass;
		private final Callable1<Object,R> mapper;
		@SuppressWarnings("unchecked")
		private CastSwitchClause(Class<T> tClass
										 ,Callable1<T,R> mapper) {
			this.tClass = tClass;
			this.mapper = (Callable1<Object,R>)mapper;
		}
	}

	/**
	 * Fluent matching on one Option: each caseSome or caseNone runs its code only in its own state
	 * and returns this, so several cases can be chained.
	 */
	public static class OptionMatcher<A> {
		private boolean someBranchChecked = false;
		private boolean noneBranchChecked = false;
		private final Option<A> option;

		private OptionMatcher(Option<A> oa) {
			this.option = oa;
		}

		public static<A> OptionMatcher<A> optionSwitch(Option<A> oa) {
			return new OptionMatcher<A>(oa);
		}

		public OptionMatcher<A> caseSome(VoidUnary<? super A> code) {
			someBranchChecked = true;
			if(option.isDefined()) {
				code.apply(option.get());
			}
			return this;
		}

		public<B> OptionMatcher<A> caseSome(VoidBinary<? super A,B> code, B arg) {
			someBranchChecked = true;
			if(option.isDefined()) {
				code.apply(option.get(),arg);
			}
			return this;
		}

		public OptionMatcher<A> caseNone(VoidProcedure code) {
			noneBranchChecked = true;
			if(option.isEmpty()) {
				code.call();
			}
			return this;
		}

		/**
		 * Chains a fallback: the new matcher wraps nextOption only when this option is empty, and
		 * none otherwise. For example, if this option holds 1, the returned matcher's caseSome
		 * never runs, even if nextOption is defined.
		 */
		public<B> OptionMatcher<B> caseNoneTry(Option<B> nextOption) {
			noneBranchChecked = true;
			return optionSwitch(nextOption.filter(a -> option.isEmpty()));
		}

		/**
		 * nextOption is always invoked, even when this option is defined. Only its result is
		 * discarded then.
		 */
		public<B> OptionMatcher<B> caseNoneTry(Callable<Option<B>> nextOption) {
			noneBranchChecked = true;
			return optionSwitch(Functions.function(nextOption).apply().filter(a -> option.isEmpty()));
		}


	}

	/**
	 * Two-option matcher: caseSome needs both options defined, and caseNone runs when either one
	 * is empty.
	 */
	public static class OptionMatcher2<A,B> {
		private boolean someBranchChecked = false;
		private boolean noneBranchChecked = false;
		private final Option<A> option1;
		private final Option<B> option2;

		private OptionMatcher2(Option<A> oa, Option<B> oB) {
			this.option1 = oa;
			this.option2 = oB;
		}

		public static<A,B> OptionMatcher2<A,B> optionSwitch(Option<A> oA, Option<B> oB) {
			return new OptionMatcher2<>(oA,oB);
		}

		public OptionMatcher2<A,B> caseSome(VoidBinary<A,B> code) {
			someBranchChecked = true;
			if(areDefined()) {
				code.apply(option1.get(),option2.get());
			}
			return this;
		}

		public OptionMatcher2<A,B> caseNone(VoidProcedure code) {
			noneBranchChecked = true;
			if(!areDefined()) {
				code.call();
			}
			return this;
		}

		private boolean areDefined() {
			return option1.isDefined() && option2.isDefined();
		}

	}

	/**
	 * A HashMap with chained inserts. with() returns this, so makeMap().with(a, 1).with(b, 2)
	 * builds the map in one expression, and a repeated key keeps the last value.
	 */
	public static class SmarterMap<K,V> extends HashMap<K,V> {

		public static<T,U> SmarterMap<T,U> makeMap() {
			return new SmarterMap<>();
		}

		public SmarterMap<K,V> with(K k, V v){
			put(k,v);
			return this;
		}
	}

}
