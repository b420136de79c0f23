package com.valdador.cuf.io.office.model.writer;

/**
 * A value writer that ValueWriterResolver may choose by the Java type of the value; writers of
 * higher priority are asked first.
 */
public interface ResolvableValueWriter extends ValueWriter {

	boolean canResolveValue(Class<?> type);

	int getPriority();
}
