package com.valdador.pwfl.view;

/** Which of the views a user may open are fetched. */
public enum DetailedViewFetchType {
	/** Every view the user may open: his own, the public ones and those shared with him. */
	ALL
}
