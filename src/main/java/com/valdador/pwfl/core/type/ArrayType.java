package com.valdador.pwfl.core.type;

/**
 * A type whose values are arrays of values of another type (e.g. STRING_ARRAY); an array variable
 * stores them joined with ";".
 *
 * @param <T> the Java class of one element
 */
public interface ArrayType<T> extends Type<T[]> {
}
