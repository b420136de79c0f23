/*
 * Writes finder criteria into a search form model in place. Variable criteria use their id as the
 * field name with type "process", while task and process header criteria are renamed through fixed
 * tables and get type "standard". Each criterion finds or creates its field in the model's
 * variable list and overwrites its value and second value.
 */
package com.valdador.pwfl.web.controller.api.workflow.activity.finder.view.search.mapper;

import com.valdador.pwfl.web.controller.api.workflow.activity.finder.view.search.dto.ActivityViewSearchCriteria;
import com.valdador.pwfl.web.controller.api.workflow.activity.finder.view.search.dto.ViewVariableCriteria;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;
import com.valdador.pwfl.web.search.model.SearchFormModelDto.SearchVariable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Puts the finder's filters into a view's search form: a process variable by its id, a task or process
 * header by its API name (activityName, processState, ...) as the search's own field. A filter is a
 * single value (with * as wildcard), a one-element list of values, or a range (isRangeActive: from, to);
 * a field the view does not have is added as a hidden filter.
 */
@Component
public class ActivityViewSearchModelMapper {

	/**
	 * Maps an API header name to the form field name for task criteria; an id not in this map is
	 * rejected.
	 */
	private static final Map<String, String> ACTIVITY_HEADERS = new HashMap<String, String>();

	private static final Map<String, String> PROCESS_HEADERS = new HashMap<String, String>();

	static {
		ACTIVITY_HEADERS.put("activityName", "taskName");
		ACTIVITY_HEADERS.put("activityState", "taskStateSelect");
		ACTIVITY_HEADERS.put("activityPerformer", "taskUser");
		ACTIVITY_HEADERS.put("activityCreatedDate", "taskStart");
		ACTIVITY_HEADERS.put("activityFinishedDate", "taskFinish");
		ACTIVITY_HEADERS.put("activityDeadlineTimeDays", "taskDeadline");
		ACTIVITY_HEADERS.put("activityDeadlineName", "taskDeadlineName");
		PROCESS_HEADERS.put("processName", "procName");
		PROCESS_HEADERS.put("processState", "procStateSelect");
		PROCESS_HEADERS.put("processType", "processType");
		PROCESS_HEADERS.put("processDescription", "procDescr");
		PROCESS_HEADERS.put("processInitiator", "procInitiator");
		// Both processCreatedData and processCreatedDate map to procStart, so either spelling
		// filters on the process start.
		PROCESS_HEADERS.put("processCreatedData", "procStart");
		PROCESS_HEADERS.put("processCreatedDate", "procStart");
		PROCESS_HEADERS.put("processFinishedDate", "procFinish");
		PROCESS_HEADERS.put("processDeadlineTimeDays", "processDeadline");
	}

	/**
	 * Variables go first, then task headers, then process headers; if two criteria reach the same
	 * field name, the later one's values win.
	 */
	public void applySearchFilters(SearchFormModelDto model, ActivityViewSearchCriteria criteria) {
		apply(model, criteria.getVariableCriteria(), null, "process");
		apply(model, criteria.getActivityCriteria(), ACTIVITY_HEADERS, "standard");
		apply(model, criteria.getProcessCriteria(), PROCESS_HEADERS, "standard");
	}

	private static void apply(SearchFormModelDto model, List<ViewVariableCriteria> criteria, Map<String, String> headers, String type) {
		if (criteria == null) {
			return;
		}
		for (ViewVariableCriteria c : criteria) {
			// With no header table the id is used as is; with one, an unmapped id gives null and
			// fails just below.
			String name = headers == null ? c.getId() : headers.get(c.getId());
			if (name == null) {
				throw new IllegalArgumentException("Unknown header " + c.getId());
			}
			SearchVariable variable = variable(model, name, type);
			// A range sets both bounds, e.g. from 1 to 5 gives value 1 and value2 5; the other
			// branches clear value2 so an earlier range bound does not linger.
			if (c.isRangeActive()) {
				variable.setValue(c.getFrom());
				variable.setValue2(c.getTo());
			} else if (c.getValues() != null && c.getValues().length > 0) {
				// More than one value is refused, since a field holds a single value.
				if (c.getValues().length > 1) {
					throw new IllegalArgumentException("The search takes one value of " + c.getId());
				}
				variable.setValue(c.getValues()[0]);
				variable.setValue2(null);
			} else {
				// A null or empty values array falls back to the criterion's plain value.
				variable.setValue(c.getValue());
				variable.setValue2(null);
			}
		}
	}

	/**
	 * Looks the field up by exact name in the model's list; when absent, a new field of the given
	 * type is appended to that same list, so the model grows even for fields the view lacked.
	 */
	private static SearchVariable variable(SearchFormModelDto model, String name, String type) {
		List<SearchVariable> variables = model.getProcessVariablesSearchModel().getVariables();
		for (SearchVariable v : variables) {
			if (name.equals(v.getName())) {
				return v;
			}
		}
		SearchVariable added = new SearchVariable();
		added.setName(name);
		added.setType(type);
		variables.add(added);
		return added;
	}
}
