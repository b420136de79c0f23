package com.valdador.pwfl.favourites.support.model;

/**
 * Which name a favourite tile shows: the one the user gave it, or the element's own.
 */
public enum DisplayNameMode {
	CUSTOM,
	ORIGINAL
}
