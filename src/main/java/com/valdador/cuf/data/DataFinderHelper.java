package com.valdador.cuf.data;

import com.valdador.pwfl.util.SpringContext;

import org.springframework.stereotype.Component;

/**
 * Gives the data finder bean named by its class name, as the finder screens send it.
 */
@Component
public class DataFinderHelper {

	/**
	 * The bean of the class of that name, which must be a GenericDataFinder; an unknown class or
	 * another kind of class throws IllegalArgumentException.
	 */
	public GenericDataFinder<?, ?> find(String className) {
		Class<?> type;
		try {
			type = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("No data finder class " + className, e);
		}
		if (!GenericDataFinder.class.isAssignableFrom(type)) {
			throw new IllegalArgumentException(className + " is not a data finder");
		}
		return (GenericDataFinder<?, ?>) SpringContext.getBean(type);
	}
}
