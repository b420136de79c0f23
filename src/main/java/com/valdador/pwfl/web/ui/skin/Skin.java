package com.valdador.pwfl.web.ui.skin;

/**
 * A colour scheme of the user interface: its key (kept in the user's settings), its shown name and
 * the style sheet (under resources/css) that applies it.
 */
public interface Skin {

	String getKey();

	String getName();

	String getPath();
}
