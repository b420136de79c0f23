package com.valdador.pwfl.export.model;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

/**
 * An exported list: its title and its columns (all of the same length).
 */
@Getter
@Builder
public class ExportModel {

	private final String title;

	private final List<ExportColumn> columns;

	/** How many rows the columns hold. */
	public int getRowCount() {
		return columns == null || columns.isEmpty() ? 0 : columns.get(0).getValues().size();
	}
}
