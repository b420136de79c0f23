/*
 * Evaluates a highlighting condition against a list of search-result variables, and builds the
 * form definition and display text for such a condition. A condition is three positional fields: a
 * variable id, an operator key and a comparison value. compare finds the first variable whose name
 * equals the id and passes it to getCompared. getCompared uses numeric comparison when
 * Tools.getStringNumericType returns a type for the value, and text comparison when it returns
 * null. The operator keys come from the comparators map, which init fills after construction and
 * getBasicComparators turns into list options.
 */
package com.valdador.pwfl.web.support.distinction;

import com.talrarex.util.AdvanceSearchResult.AdvanceVariable;
import com.talrarex.util.Tools;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SystemBasicDistinctionComparator")
@Scope("prototype")
public class BasicComparator extends AbstractComparator {
	
	private Logger log = Logger.getLogger(BasicComparator.class);
	private String name = "Podstawowy";
	/**
	 * Keys are the operator codes tested in numberCompare and stringCompare, and values are the
	 * symbols shown to the user. The LinkedHashMap keeps the options in insertion order: eq, lt,
	 * gt, le, ge, ne.
	 */
	private HashMap<String, String> comparators;
	
	public BasicComparator() {
		comparators = new LinkedHashMap<String, String>();
	}
	
	/**
	 * Runs after Spring builds each prototype instance; an instance made with new and never
	 * initialised has an empty map, so getBasicComparators would offer no operators.
	 */
	@PostConstruct
	void init() {
		comparators.put("eq", "=");
		comparators.put("lt", "<");
		comparators.put("gt", ">");
		comparators.put("le", "<=");
		comparators.put("ge", ">=");
		comparators.put("ne", "<>");
	}

	@Override
	public String getName() {
		return MessageHelper.getMessage(name);
	}

	@Override
	public boolean compare(List<AdvanceVariable> variables,
			List<Field> fields) {
		boolean result = false;
		try {				
			// Field order matches getFieldsDefinition: index 0 is the variable id, 1 the operator
			// key, 2 the value; fewer than three fields throws IndexOutOfBoundsException, which is
			// not caught here.
			String variableId = fields.get(0).getValue();
			String comp = fields.get(1).getValue();
			String value = fields.get(2).getValue();
			AdvanceVariable variable;
			for (Iterator<AdvanceVariable> iterator1 = variables.iterator(); iterator1.hasNext();) {
				variable = iterator1.next();
				// Only the first variable with a matching name is evaluated; if none matches, the
				// result stays false.
				if (variable.getName().equals(variableId)) {
					result = getCompared(variable, comp, value);
					break;
				}
			}			
		} catch (NumberFormatException e) {
			// Rebuilds the condition as text for the log; a NumberFormatException makes the
			// condition count as not met rather than failing the caller.
			String condition = fields.get(0).getValue()+" "+fields.get(1).getName()+" "+fields.get(2).getValue();
			log.error("Wystąpił błąd parsowania podczas wyróżniania wartości. Warunek '"+condition+"' zostaje pominięty.");
			log.error(e.getMessage(),e);
		}		
		return result;
	}
	
	public String getConditionToDisplay(List<Field> fields) {
		String conditionToDisplay = fields.get(0).getName()+" ";
		conditionToDisplay += fields.get(1).getName()+" ";
		// For the two state-select variables the third field's name is shown instead of its raw
		// value.
		if (fields.get(0).getValue().equals("procStateSelect")
				|| fields.get(0).getValue().equals("taskStateSelect")) {
			conditionToDisplay += fields.get(2).getName();
		}
		else {
			conditionToDisplay += fields.get(2).getValue();
		}	
		return conditionToDisplay;
	}
	
	public List<Field> getFieldsDefinition(String viewId)  {
		List<Field> fields = new ArrayList<Field>();
		
		ViewListField viewListField = new ViewListField(viewId);
		// Points the variable list at the "textfield" id given to the value field added below.
		viewListField.setTargetFieldId("textfield");
		fields.add(viewListField);
		
		ListField listField = new ListField("comparators", "");
		listField.setValues(getBasicComparators());
		fields.add(listField);
		
		Field field = new Field(FieldType.TEXT_FIELD.getType(),"textfield",MessageHelper.getMessage("Wartosc"));
		fields.add(field);
		
		return fields;
	}
	
	protected List<ListValue> getBasicComparators() {
		List<ListValue> values = new ArrayList<ListValue>();
		for (String key : comparators.keySet()) {
			values.add(new ListValue(key, comparators.get(key)));
		}
		return values;
	}

	private boolean getCompared(AdvanceVariable variable, String comp, String value) throws NumberFormatException {
		boolean result = false;
		// For example, "12.5" yields a numeric type and goes to numberCompare, while "abc" yields
		// null and goes to stringCompare.
		Class<?> oValue = Tools.getStringNumericType(value);
		if (oValue==null) {
			result = stringCompare(variable, comp, value);
		}
		else {
			result = numberCompare(variable, comp, value);	
		}
		return result;
	}

	private boolean numberCompare(AdvanceVariable variable, String comp, String value) 
	throws NumberFormatException {
		boolean result = false;
		
		// If either side is blank, every operator returns false, including ne.
		if (StringUtils.isNotBlank(variable.getValue())
				&& StringUtils.isNotBlank(value)) {
			// The variable's own value may still not be numeric, e.g. "abc" against "5"; the
			// resulting NumberFormatException propagates to compare.
			double variableValue = Double.valueOf(variable.getValue());
			double compValue = Double.valueOf(value);
			if ("eq".equals(comp)) {
				// Exact double equality, so "1" and "1.0" are equal because both parse to 1.0.
				result = (variableValue == compValue);
			}
			else if ("lt".equals(comp)) {
				result = (variableValue < compValue);
			}
			else if ("gt".equals(comp)) {
				result = (variableValue > compValue);
			}
			else if ("le".equals(comp)) {
				result = (variableValue <= compValue);
			}
			else if ("ge".equals(comp)) {
				result = (variableValue >= compValue);
			}
			else if ("ne".equals(comp)) {
				result = (variableValue != compValue);
			}
		}
		
		return result;
	}
	
	// For text values, "less" means contained in the given value and "greater" means containing it
	private boolean stringCompare(AdvanceVariable variable, String comp, String value) {
		boolean result = false;
		
		String variableValue = variable.getValue();
		String displayValue = variable.getDisplayValue();
		
		if ("eq".equals(comp)) {
			result = (StringUtils.equals(variableValue, value) || StringUtils.equals(displayValue, value));
		}
		else if ("lt".equals(comp) || "le".equals(comp)) {
			// lt and le share this test, so "cd" is less than "abcdef" because it is contained in
			// it; a null variable value or display value simply fails its half of the check.
			result = (StringUtils.contains(value, variableValue) || StringUtils.contains(value, displayValue));
		}
		else if ("gt".equals(comp) || "ge".equals(comp)) {
			result = (StringUtils.contains(variableValue, value) || StringUtils.contains(displayValue, value));
		}
		else if ("ne".equals(comp)) {
			// ne holds only when neither the value nor the display value equals the given text.
			result = (!StringUtils.equals(variableValue, value) && !StringUtils.equals(displayValue, value));
		}
		
		return result;
	}
}
