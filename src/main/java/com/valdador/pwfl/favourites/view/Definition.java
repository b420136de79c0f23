package com.valdador.pwfl.favourites.view;

/**
 * One kind of element a user can put among his favourites (a process, a view, a report…): a Spring bean
 * that the {@link com.valdador.pwfl.favourites.FavouritesRegistry} collects.
 */
public interface Definition {

	/** The element type this definition stands for, as stored with the favourite element. */
	String getType();

	/** How the type is shown to the user. */
	String getTypeDescription();

	/** Whether this definition handles an element of its type with that parameter (all of them unless it says otherwise). */
	default boolean accepts(String parameter) {
		return true;
	}
}
