package com.valdador.pwfl.component;

/**
 * The category a component (validator, ...) is listed under; components name their categories
 * with an enum that implements this.
 */
public interface Category {

	/** Name of the category as it is listed. */
	String getName();
}
