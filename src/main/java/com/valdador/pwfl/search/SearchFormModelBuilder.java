package com.valdador.pwfl.search;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.springframework.stereotype.Component;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.database.AdvanceSearchVariableTable;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;
import com.valdador.pwfl.web.search.model.SearchFormModelDto.SearchVariable;

/** Reads a saved search form (JSON) back into its model. */
@Component
public class SearchFormModelBuilder {

	/** The columns that every process and task has (the view's standard variables). */
	private static final Set<String> STANDARD_VARIABLES = new HashSet<>(Arrays.asList("processType", "procName",
			"procDescr", "procInitiator", "procStateSelect", "realizationPercent", "procStart", "procFinish",
			"processDeadline", "taskName", "taskStateSelect", "taskUser", "taskStart", "taskFinish", "taskDeadline",
			"onlyActiveTask", "onlyLoggedUserTask", "taskDeadlineName", "resultsInOneRow"));

	private final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	static String typeOf(String variableName) {
		if (variableName != null && variableName.startsWith(AdvanceSearchVariableTable.EXTRA_PREFIX)) {
			return "extra";
		}
		return STANDARD_VARIABLES.contains(variableName) ? "standard" : "process";
	}

	/** The saved form with each variable's type set from its name. Malformed JSON is an error. */
	public SearchFormModelDto buildSearchFormModelWithTypeInfo(String searchFormModelJson) throws IOException {
		SearchFormModelDto model = mapper.readValue(searchFormModelJson, SearchFormModelDto.class);
		if (model.getProcessVariablesSearchModel() == null) {
			model.setProcessVariablesSearchModel(new SearchFormModelDto.ProcessVariablesSearchModel());
		}
		for (SearchVariable variable : model.getProcessVariablesSearchModel().getVariables()) {
			variable.setType(typeOf(variable.getName()));
		}
		return model;
	}
}
