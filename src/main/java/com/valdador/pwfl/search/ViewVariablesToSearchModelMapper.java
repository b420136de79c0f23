/*
 * Turns a view's stored variables into a search form model in one pass: the procDefId entry sets
 * the process definition id, and every other entry becomes a SearchVariable appended in list order
 * with its type taken from its name.
 */
package com.valdador.pwfl.search;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;
import com.valdador.pwfl.web.search.model.SearchFormModelDto.SearchVariable;

/**
 * The search form model of a view from the view's variables (pm_advancesearchvariables): the variable
 * "procDefId" names the process definition searched, every other one is a column or filter.
 */
@Component
public class ViewVariablesToSearchModelMapper {

	public static final String PROCESS_DEFINITION_VARIABLE = "procDefId";

	public SearchFormModelDto map(List<AdvanceSearchVariableTable> viewVariables) {
		SearchFormModelDto model = new SearchFormModelDto();
		for (AdvanceSearchVariableTable variable : viewVariables) {
			if (PROCESS_DEFINITION_VARIABLE.equals(variable.getName())) {
				// A blank value leaves the definition id null; a later procDefId entry overwrites
				// an earlier one.
				model.getProcessVariablesSearchModel().setProcessDefinitionId(StringUtils.trimToNull(variable.getValue()));
				continue;
			}
			SearchVariable searchVariable = new SearchVariable();
			searchVariable.setName(variable.getName());
			searchVariable.setValue(variable.getValue());
			searchVariable.setValue2(variable.getValue2());
			searchVariable.setSortType(variable.getSortType());
			// isNumeric accepts digits only, so null, "" or "-1" give no position.
			searchVariable.setPosition(StringUtils.isNumeric(variable.getPosition()) ? Integer.valueOf(variable.getPosition()) : null);
			// active and uppercase take "on" or "true" in any case; showFilter below takes only
			// "true" in any case.
			searchVariable.setActive(StringUtils.equalsAnyIgnoreCase(variable.getActive(), "on", "true"));
			searchVariable.setUppercase(StringUtils.equalsAnyIgnoreCase(variable.getUppercase(), "on", "true"));
			searchVariable.setShowFilter(Boolean.parseBoolean(variable.getShowFilter()));
			searchVariable.setType(SearchFormModelBuilder.typeOf(variable.getName()));
			model.getProcessVariablesSearchModel().getVariables().add(searchVariable);
		}
		return model;
	}
}
