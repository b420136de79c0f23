package com.valdador.pwfl.core.type;

/**
 * A type of process variables and parameters (the constants of Types): its name, which values are
 * its instances, and how a value of it reads as another Java class.
 *
 * @param <T> the Java class of the type's values
 */
public interface Type<T> {

	/** The type's name, e.g. "STRING". */
	String name();

	/** True when value is a value of this type. */
	boolean isInstance(Object value);

	/** The value (of this type) converted to the given Java class, e.g. an INTEGER as Long. */
	<X> X readAs(Object value, Class<X> target);
}
