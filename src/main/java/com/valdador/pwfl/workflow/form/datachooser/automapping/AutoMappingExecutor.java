package com.valdador.pwfl.workflow.form.datachooser.automapping;

import com.talrarex.util.SharkFunctions;
import com.talrarex.util.classLoader.PlusClassLoader;
import com.talrarex.util.form.datachooser.DataChooserDefinition;
import com.talrarex.util.form.datachooser.DataChooserMethods;
import com.valdador.pwfl.workflow.form.Form;
import com.valdador.pwfl.workflow.form.FormElement;
import com.valdador.pwfl.workflow.form.FormField;
import com.valdador.pwfl.workflow.form.FormService;
import com.valdador.pwfl.workflow.form.field.DataChooser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Applies the automappings of the data choosers in a task's tables to rows that came in from outside the
 * form (an Excel import, a form template): for each column that is a data chooser and has a value in a row,
 * the data chooser (its DATA_CHOOSER definition: class, formCriteria, mappingN = "chooser field;variable;title")
 * is asked for that value, as the form's chooser asks for what the user types, and from the first record whose
 * field mapped to the column equals the value, the other mapped fields are written into the row's columns
 * (over values already there only with overrideCurrentGridValues). A value no record matches leaves the row
 * as it is.
 */
@Component
public class AutoMappingExecutor {

	private static final Logger log = Logger.getLogger(AutoMappingExecutor.class);
	/** The criterion that carries the typed text to a data chooser (as the form's chooser sends it). */
	static final String QUERY_CRITERION = "GetDataChooserContentServlet_parameter_query";

	@Autowired
	private FormService formService;

	public AutoMappingResult applyDataChoosersAutoMappings(AutoMappingExecutorConfig config) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> row : config.getData()) {
			rows.add(new LinkedHashMap<String, Object>(row));
		}
		Form form = formService.getForm(config.getProcessId(), config.getActivityId());
		Map<String, Object> context = config.getActivityContext();
		if (context == null) {
			context = SharkFunctions.getActivityContext(config.getProcessId(), config.getActivityId());
		}
		for (FormElement element : form.getElements()) {
			if (!element.isGrid()) {
				continue;
			}
			for (FormField column : element.getGrid().getFields()) {
				if (!(column instanceof DataChooser) || StringUtils.isBlank(((DataChooser) column).getDataChooser())) {
					continue;
				}
				String variableId = column.getVariableId();
				if (config.getDataChoosersWithSuspendedAutomappings() != null
						&& config.getDataChoosersWithSuspendedAutomappings().contains(variableId)) {
					continue;
				}
				DataChooserDefinition definition = DataChooserMethods
						.parseExtendedAttributeToDataChooser(((DataChooser) column).getDataChooser());
				if (definition == null || definition.getSMappings() == null) {
					continue;
				}
				String rootField = definition.getNameMapId(variableId);
				if (rootField == null) {
					continue;
				}
				for (Map<String, Object> row : rows) {
					applyToRow(definition, variableId, rootField, row, context, config.isOverrideCurrentGridValues());
				}
			}
		}
		return new AutoMappingResult(rows);
	}

	private void applyToRow(DataChooserDefinition definition, String variableId, String rootField, Map<String, Object> row,
			Map<String, Object> context, boolean override) {
		Object value = row.get(variableId);
		if (value == null || StringUtils.isBlank(value.toString())) {
			return;
		}
		String text = value.toString().trim();
		Map<String, String> record = findRecord(definition, rootField, text, criteria(definition, row, context, text));
		if (record == null) {
			log.debug("No record of data chooser " + definition.getSClassNameWithPackage() + " for " + variableId + " = " + text);
			return;
		}
		for (String mapping : definition.getSMappings()) {
			String[] parts = mapping.split(";");
			if (parts.length < 2 || StringUtils.isBlank(parts[1]) || parts[1].equals(variableId) || !record.containsKey(parts[0])) {
				continue;
			}
			Object current = row.get(parts[1]);
			if (override || current == null || StringUtils.isBlank(current.toString())) {
				row.put(parts[1], record.get(parts[0]));
			}
		}
	}

	/** The form criteria of the chooser from the row (else the task's values), and the text to look for. */
	private static Map<String, String> criteria(DataChooserDefinition definition, Map<String, Object> row, Map<String, Object> context,
			String text) {
		Map<String, String> criteria = new HashMap<String, String>();
		if (definition.getSCriteriaIds() != null) {
			for (String criterionId : definition.getSCriteriaIds()) {
				Object criterion = row.containsKey(criterionId) ? row.get(criterionId) : context == null ? null : context.get(criterionId);
				criteria.put(criterionId, criterion == null ? "" : criterion.toString());
			}
		}
		criteria.put(QUERY_CRITERION, text);
		return criteria;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, String> findRecord(DataChooserDefinition definition, String rootField, String text,
			Map<String, String> criteria) {
		Map<String, String> customKeys = new HashMap<String, String>();
		String[] keys = definition.getSCustomKeys_Keys();
		String[] values = definition.getSCustomKeys_Values();
		for (int i = 0; keys != null && i < keys.length; i++) {
			customKeys.put(keys[i], values[i]);
		}
		List<Map<String, String>> records = (List<Map<String, String>>) new PlusClassLoader().executeClassMethod(
				definition.getSClassNameWithPackage(), "getDataChooserResult",
				new Object[] { 0, Integer.MAX_VALUE, "", "", criteria, customKeys },
				new Class<?>[] { Integer.TYPE, Integer.TYPE, String.class, String.class, Map.class, Map.class });
		if (records != null) {
			for (Map<String, String> record : records) {
				String field = record.get(rootField);
				if (field != null && field.trim().equals(text)) {
					return record;
				}
			}
		}
		return null;
	}
}
