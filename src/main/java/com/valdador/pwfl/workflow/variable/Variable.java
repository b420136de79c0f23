package com.valdador.pwfl.workflow.variable;

import com.valdador.pwfl.core.type.Type;

/** A process variable: its id, its type and its value (an array for an array type). */
public interface Variable {

	String getId();

	Type<?> getType();

	/** The value, as the caller's type. */
	<T> T getValue();

	boolean isArray();
}
