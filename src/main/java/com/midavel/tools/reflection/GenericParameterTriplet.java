package com.midavel.tools.reflection;

/**
 * The three-parameter counterpart of GenericParameterPair, which Fn's Binary functions extend.
 */
public abstract class GenericParameterTriplet<First, Second, Third> {
}
