package com.valdador.pwfl.web.search.model;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The search form of a view as the browser builds it: the process definition searched and the variables
 * (columns and filters) with their filter values, sort and position. It goes to the page as JSON.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SearchFormModelDto {

	private ProcessVariablesSearchModel processVariablesSearchModel = new ProcessVariablesSearchModel();

	@Data
	@NoArgsConstructor
	@AllArgsConstructor
	public static class ProcessVariablesSearchModel {
		/** The definition whose processes are searched; null for a view over every process. */
		private String processDefinitionId;
		private List<SearchVariable> variables = new ArrayList<>();
	}

	@Data
	@NoArgsConstructor
	public static class SearchVariable {
		private String name;
		private String value;
		/** The upper bound of a range filter. */
		private String value2;
		private String sortType;
		private Integer position;
		private boolean active;
		private boolean uppercase;
		private boolean showFilter;
		/** What the variable is: "standard" (a column of the process or task), "extra" or "process" (a process variable). */
		private String type;
	}
}
