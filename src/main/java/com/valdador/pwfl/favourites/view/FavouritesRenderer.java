package com.valdador.pwfl.favourites.view;

/**
 * How one favourite element is shown as a tile: its texts, icon, colour and the action it opens.
 */
public interface FavouritesRenderer {

	String renderName();

	String renderType();

	String renderDescription();

	String renderIcon();

	String renderTileColor();

	String renderAction();
}
