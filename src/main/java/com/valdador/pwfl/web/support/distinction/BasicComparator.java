package com.valdador.pwfl.web.support.distinction;

import com.talrarex.util.AdvanceSearchResult.AdvanceVariable;
import com.talrarex.util.Tools;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Podstawowy komparator do prostego porównania wartości. Podzielony
 * na dwie części: porównywanie wartości ciągowych oraz liczbowych.
 * Dla wartości liczbowych obsługiwane są znaki <,>,=,<>,<=,>=
 * np. 123 > 100 wyróżni wartość 123. Dla ciągów znaków '=' i '<>' sprawdzają
 * równość, '<' i '<=' sprawdzają, czy wartość zmiennej zawiera się w podanej wartości,
 * a '>' i '>=' sprawdzają, czy wartość zmiennej zawiera podaną wartość.
 */
@Component("SystemBasicDistinctionComparator")
@Scope(value = "prototype")
public class BasicComparator extends AbstractComparator
{
	private Logger log = Logger.getLogger(BasicComparator.class);
	private String name = "Podstawowy";
	/**
	 * LinkedHashMap keeps insertion order, so the operator list shown in the editor always reads
	 * eq, lt, gt, le, ge, ne.
	 */
	private HashMap<String, String> comparators = new LinkedHashMap<String, String>();
	
	/**
	 * The map is filled after construction; as a prototype bean each instance gets its own copy,
	 * and without init the operator list is empty.
	 */
	@PostConstruct
	void init()
	{
		comparators.put("eq", "=");
		comparators.put("lt", "<");
		comparators.put("gt", ">");
		comparators.put("le", "<=");
		comparators.put("ge", ">=");
		comparators.put("ne", "<>");
	}

	/**
	 * Nazwa komparatora wyświetlana podczas edycji
	 * @return nazwa komparatora
	 */
	@Override
	public String getName() {
		return MessageHelper.getMessage(name);
	}
	
	/**
	 * Porównuje wartość zmiennej z warunkiem zapisanym w<br> parametrze fields
	 * @param variables Zmienne używane w procesie lub widoku
	 * @param fields Lista pól zawierająca warunki cząstkowe do porównania
	 * oraz ich wartości.
	 * @return true if condition met, false otherwise
	 */
	@Override
	public boolean compare(List<AdvanceVariable> variables, List<Field> fields) 
	{
		// Expects fields in the order built by getFieldsDefinition: variable id, operator key,
		// value. Fewer than three fields throws IndexOutOfBoundsException, which is not caught.
		boolean result = false;
		try
		{
			String variableId = fields.get(0).getValue();
			String comp = fields.get(1).getValue();
			String value = fields.get(2).getValue();
			// Only the first variable whose name matches is checked; if none matches the result
			// stays false.
			for(AdvanceVariable variable: variables)
			{
				if(variable.getName().equals(variableId))
				{
					result = getCompared(variable, comp, value);
					break;
				}
			}
		}
		catch(NumberFormatException e)
		{
			String condition = fields.get(0).getValue() + " " +  fields.get(1).getName() + " " + fields.get(2).getValue();
			log.error("Wyst\u0105pi\u0142 b\u0142\u0105d parsowania podczas wyr\u00f3\u017cniania warto\u015bci. " +
					"Warunek '" + condition + "' zostaje pomini\u0119ty.");
			log.error(e.getMessage(), e);
		}
		return result;
	}


	@Override
	public String getConditionToDisplay(List<Field> fields) {
		// Shows the variable's and operator's names with the raw value, for example "Kwota >=
		// 100".
		String conditionToDisplay = fields.get(0).getName() + " ";
		conditionToDisplay += fields.get(1).getName() + " ";
		conditionToDisplay += fields.get(2).getValue();
		return conditionToDisplay;
	}
	
	@Override
	public List<Field> getFieldsDefinition(String viewId) {
		List<Field> fields = new ArrayList<Field>();
		
		ViewListField viewListField = new ViewListField(viewId);
		fields.add(viewListField);
		
		ListField listField = new ListField("comparators", "");
		listField.setValues(getBasicComparators());
		fields.add(listField);
		
		Field field = new Field(FieldType.TEXT_FIELD.getType(), "textfield", MessageHelper.getMessage("Wartosc"));
		fields.add(field);
		
		return fields;
	}

	/**
	 * Metoda zwraca wartości do listy komparatorów
	 * @return wartości operatorów
	 */
	protected List<ListValue> getBasicComparators()
	{
		List<ListValue> values = new ArrayList<ListValue>();
		for(String key: comparators.keySet())
			values.add(new ListValue(key, comparators.get(key)));
		return values;
	}

	//sprawdza, czy wartosc zmiennej spelnia warunek
	private boolean getCompared(AdvanceVariable variable, String comp, String value) throws NumberFormatException
	{
		boolean result = false;
		// A null type means the condition value is not numeric, so string rules apply; otherwise
		// both sides are parsed as doubles.
		Class<?> oValue = Tools.getStringNumericType(value);
		if(oValue == null)
			result = stringCompare(variable, comp, value);
		else
			result = numberCompare(variable, comp, value);
		return result;
	}

	/*
	 * Porównuje wartości liczbowe
	 * np. 123 > 100 wyróżni wartość 123
	 */
	private boolean numberCompare(AdvanceVariable variable, String comp, String value) throws NumberFormatException
	{
		boolean result = false;
		// A blank variable or condition value never matches, not even for "ne".
		if(StringUtils.isNotBlank(variable.getValue())
				&& StringUtils.isNotBlank(value))
		{
			double variableValue = Double.valueOf(variable.getValue());
			double compValue = Double.valueOf(value);

			if("eq".equals(comp))
			{
				// Exact double equality: 0.1+0.2 stored as text compared to 0.3 is not equal.
				result = variableValue == compValue;
			}
			else if("lt".equals(comp))
			{
				result = variableValue < compValue;
			}
			else if("gt".equals(comp))
			{
				result = variableValue > compValue;
			}
			else if("le".equals(comp))
			{
				result = variableValue <= compValue;
			}
			else if("ge".equals(comp))
			{
				result = variableValue >= compValue;
			}
			else if("ne".equals(comp))
			{
				result = variableValue != compValue;
			}
		}
		return result;
	}
	
	/**
	 * Checks both the raw and display value. With value "abc", "lt"/"le" match variable "b"
	 * (contained in value), and "gt"/"ge" match "xabcx" (contains value).
	 */
	private boolean stringCompare(AdvanceVariable variable, String comp, String value)
	{
		boolean result = false;
		String variableValue = variable.getValue();
		String displayValue = variable.getDisplayValue();
		if("eq".equals(comp))
		{
			result = StringUtils.equals(variableValue, value) || StringUtils.equals(displayValue, value);
		}
		else if("lt".equals(comp) || "le".equals(comp))
		{
			result = StringUtils.contains(value, variableValue) 
					|| StringUtils.contains(value, displayValue);
		}
		else if("gt".equals(comp) || "ge".equals(comp))
		{
			result = StringUtils.contains(variableValue, value) 
					|| StringUtils.contains(displayValue, value);
		}
		else if("ne".equals(comp))
		{
			// "ne" holds only when neither raw nor display value equals the condition value. A
			// null variable or display value never equals and never contains anything.
			result = !StringUtils.equals(variableValue, value)
					&& !StringUtils.equals(displayValue, value);
		}
		return result;
	}
}
