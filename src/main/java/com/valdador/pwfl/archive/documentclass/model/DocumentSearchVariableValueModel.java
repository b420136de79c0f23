package com.valdador.pwfl.archive.documentclass.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The value of a search filter: one value, or a range from / to (either end may be empty), and how the result
 * shows the filtered field (extraValueSearchModel).
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class DocumentSearchVariableValueModel {

	private String value;
	private String from;
	private String to;
	private ExtraValueSearchModel extraValueSearchModel = new ExtraValueSearchModel();

	/** Whether the result has a column of the filtered field. */
	@Getter
	@Setter
	@NoArgsConstructor
	@AllArgsConstructor
	public static class ExtraValueSearchModel {
		private boolean showColumn;
	}
}
