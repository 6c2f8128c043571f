/*
 * A named list of parameters kept in the order they were added. Fields with no declared group get
 * a fresh name from a counter shared by all instances.
 */
package com.midavel.android.app_config;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Parameters that stand or fall together.
 */
class ParameterGroup implements Iterable<Parameter> {
	private static final AtomicInteger uniqueNames = new AtomicInteger();

	final String name;
	private final List<Parameter> parameters = new ArrayList<>();

	ParameterGroup(String name) {
		this.name = name;
	}

	/** Starts with "@", which declared group names may not. */
	static String newUniqueName() {
		return "@" + uniqueNames.incrementAndGet();
	}

	void add(Parameter parameter) {
		parameters.add(parameter);
	}

	@Override
	public Iterator<Parameter> iterator() {
		// Iteration follows the order in which parameters were added.
		return parameters.iterator();
	}

	@Override
	public String toString() {
		return String.format("%s (%s parameters)", name, parameters.size());
	}
}
