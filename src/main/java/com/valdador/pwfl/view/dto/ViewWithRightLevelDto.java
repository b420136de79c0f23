package com.valdador.pwfl.view.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** A view the user may open, and why: "OWNER" (his own), "PUBLIC" or "SHARED" (shared with him). */
@Getter
@AllArgsConstructor
public class ViewWithRightLevelDto {

	private final Long id;

	private final String name;

	private final String rightLevel;
}
