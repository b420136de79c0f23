package com.valdador.pwfl.administration.user.search;

import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;

/**
 * Sort order of a user search: a property of the user and its direction.
 */
public class UserSorter extends Sorter {

	private static final long serialVersionUID = 1L;

	public UserSorter() {
	}

	public UserSorter(String property, SortDirection direction) {
		super(property, direction);
	}
}
