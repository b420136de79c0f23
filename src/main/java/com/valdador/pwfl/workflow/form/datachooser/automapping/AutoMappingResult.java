package com.valdador.pwfl.workflow.form.datachooser.automapping;

import java.util.List;
import java.util.Map;

import lombok.Getter;

/** The rows of a table after the data chooser automappings filled them. */
@Getter
public class AutoMappingResult {
	private final List<Map<String, Object>> data;

	public AutoMappingResult(List<Map<String, Object>> data) {
		this.data = data;
	}
}
