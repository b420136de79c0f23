package com.valdador.pwfl.export.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One column of an exported list: its heading and its cells, top to bottom.
 */
@Getter
@AllArgsConstructor
public class ExportColumn {

	private final String name;

	private final List<String> values;
}
