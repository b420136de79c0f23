package com.valdador.pwfl.form.util.object;

import lombok.Getter;
import lombok.Setter;

/** The page of a list the screen asks for: the first row (start) and how many rows (limit; 0 for all). */
@Getter
@Setter
public class PagingInfo {
	private int start;
	private int limit;
}
