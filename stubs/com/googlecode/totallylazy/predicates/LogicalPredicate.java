/* Stand-in for the totallylazy library, which no registry here serves: only the members this project calls, written from its callers. */
package com.googlecode.totallylazy.predicates;

import com.googlecode.totallylazy.Predicate;

public abstract class LogicalPredicate<T> implements Predicate<T> {
}
