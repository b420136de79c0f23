package com.valdador.pwfl.form.util.object;

import lombok.Getter;
import lombok.Setter;

/** The order of a list the screen asks for: the column (sort) and the direction (dir, ASC or DESC). */
@Getter
@Setter
public class SortInfo {
	private String sort;
	private String dir;

	public boolean isDescending() {
		return "DESC".equalsIgnoreCase(dir);
	}
}
