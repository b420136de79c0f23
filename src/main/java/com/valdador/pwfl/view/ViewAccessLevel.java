package com.valdador.pwfl.view;

/** Who may open a view: only its owner (PRIVATE) or everyone with the rights to it (PUBLIC). */
public enum ViewAccessLevel {
	PRIVATE, PUBLIC
}
