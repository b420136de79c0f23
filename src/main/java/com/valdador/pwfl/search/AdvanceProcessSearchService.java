package com.valdador.pwfl.search;

import com.talrarex.database.DBManagement;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.AdvanceSearchResult;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;
import com.valdador.pwfl.web.search.model.SearchFormModelDto.SearchVariable;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.springframework.stereotype.Service;

/**
 * The advanced process search over a search form model: the processes (or their tasks) of the model's
 * process definition that its variables' conditions select and the user may see, one page of them with
 * the count of all. It runs the program's search (DBManagement.AdavanceProcessSearch).
 */
@Service
public class AdvanceProcessSearchService {

	/**
	 * One page (start, limit) ordered by the variable sortBy in that direction (a name that is no
	 * shown variable: the search's own order); with onlyCount only the count.
	 */
	public CountedResult<AdvanceSearchResult> search(SearchFormModelDto model, String userName, int start, int limit,
			String sortBy, SortDirection sortDirection, boolean onlyCount) {
		AdvanceVariableForm[] variables = variables(model);
		DBManagement dbm = new DBManagement();
		Vector<String> countQuery = new Vector<String>();
		List<AdvanceSearchResult> page = dbm.AdavanceProcessSearch(variables, userName, limit, start,
				sortDirection == SortDirection.DESC ? 1 : 0, sortBy, countQuery, onlyCount);
		long total = dbm.getSizeAdavanceProcessSearch(variables, userName, countQuery.get(0));
		return new CountedResult<AdvanceSearchResult>(total, new ArrayList<AdvanceSearchResult>(page));
	}

	/** The model as the fields of the search form: the process definition, then the variables. */
	static AdvanceVariableForm[] variables(SearchFormModelDto model) {
		List<AdvanceVariableForm> forms = new ArrayList<AdvanceVariableForm>();
		SearchFormModelDto.ProcessVariablesSearchModel search = model.getProcessVariablesSearchModel();
		if (search.getProcessDefinitionId() != null) {
			AdvanceVariableForm definition = new AdvanceVariableForm();
			definition.setName(ViewVariablesToSearchModelMapper.PROCESS_DEFINITION_VARIABLE);
			definition.setValue(search.getProcessDefinitionId());
			forms.add(definition);
		}
		for (SearchVariable v : search.getVariables()) {
			AdvanceVariableForm form = new AdvanceVariableForm();
			form.setName(v.getName());
			form.setViewname(v.getName());
			form.setValue(v.getValue());
			form.setValue2(v.getValue2());
			form.setSortType(v.getSortType());
			form.setPosition(v.getPosition() == null ? null : v.getPosition().toString());
			form.setActive(Boolean.toString(v.isActive()));
			form.setUpperCase(Boolean.toString(v.isUppercase()));
			forms.add(form);
		}
		return forms.toArray(new AdvanceVariableForm[0]);
	}
}
