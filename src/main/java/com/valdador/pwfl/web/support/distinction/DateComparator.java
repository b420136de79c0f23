/*
 * Evaluates date conditions for value distinction, reusing BasicComparator's operator list but
 * offering a date field for the value. compare reads the variable id, operator key and date from
 * three fields, finds the matching variable, expands a '<CURRENT' marker in the condition date,
 * and compares both dates at day precision through Calendar. A parse failure is logged and the
 * condition counts as not met.
 */
package com.valdador.pwfl.web.support.distinction;

import com.talrarex.util.AdvanceSearchResult.AdvanceVariable;
import com.talrarex.util.DateMarker;
import com.valdador.pwfl.i18n.MessageHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Komparator do wyróżniania dat. Daty są porównywane z dokładnością
 * do dnia, w formacie yyyy-MM-dd (np. 2016-11-03) lub jako liczba milisekund.
 * Obsługiwane są też znaczniki dat zaczynające się od '<CURRENT'.
 *
 */
@Component("SystemDateDistinctionComparator")
@Scope(value="prototype")
public class DateComparator extends BasicComparator
{
	/**
	 * BasicComparator's logger and name are private, so this class keeps its own, and getName
	 * returns the date label.
	 */
	private Logger log = Logger.getLogger(DateComparator.class);
	private String name = "Datowy";

	@Override
	public String getName(){
		return MessageHelper.getMessage(name);
	}
	
	/**
	 * Field 0 holds the variable id, field 1 the operator key (eq, lt, gt, le, ge, ne) and field 2
	 * the date; only the first variable with that name and a non-blank value is checked, and a
	 * blank condition date or no such variable gives false.
	 */
	@Override
	public boolean compare(List<AdvanceVariable> variables, List<Field> fields)
	{
		boolean result = false;
		try
		{			
			String variableId = fields.get(0).getValue();
			String comp = fields.get(1).getValue();
			String value = fields.get(2).getValue();
			for(AdvanceVariable variable: variables)
			{
				if(variable.getName().equals(variableId)
						&& StringUtils.isNotBlank(variable.getValue()) 
						&& StringUtils.isNotBlank(value))
				{
					result = getCompared(variable, comp, value);
					break;
				}
			}
		}
		catch(ParseException e)
		{
			// A ParseException from either date drops the whole condition: it is logged with the
			// condition text and compare returns false.
			String condition = fields.get(0).getValue() + " " +  fields.get(1).getName() + " " + fields.get(2).getValue();
			log.error("Wyst\u0105pi\u0142 b\u0142\u0105d parsowania podczas wyr\u00f3\u017cniania warto\u015bci. " +
					"Warunek '" + condition + "' zostaje pomini\u0119ty.");
			log.error(e.getMessage(), e);
		}
		return result;
	}
	
	@Override
	public List<Field> getFieldsDefinition(String viewId) {
		List<Field> fields = new ArrayList<Field>();
		
		ViewListField viewListField = new ViewListField(viewId);
		fields.add(viewListField);
		
		ListField listField = new ListField("comparators", "");
		listField.setValues(getBasicComparators());
		fields.add(listField);
		
		Field field = new Field(FieldType.DATE_FIELD.getType(), "datefield", MessageHelper.getMessage("Data"));
		fields.add(field);
		
		return fields;
	}
	
	/**
	 * When DateMarker recognises a marker in the value, the marker text is replaced by its
	 * formatted value before parsing; otherwise the value is parsed unchanged.
	 */
	private boolean getCompared(AdvanceVariable variable, String comp, String value) throws ParseException
	{
		if(value.contains("<CURRENT"))
		{
			DateMarker dateMarker = DateMarker.getDateMarkers(value);
			if(dateMarker != null)
				value = value.replace(dateMarker.getOriginalValue(), dateMarker.getFormatedValue());
		}
		return dateCompare(variable, comp, value);
	}

	
	private boolean dateCompare(AdvanceVariable variable, String comp, String value) throws ParseException
	{
		boolean result = false;

		Calendar variableValue = getDate(variable.getValue());
		Calendar compValue = getDate(value);

		if("eq".equals(comp))
		{
			// Calendar.equals also compares settings such as the time zone, which match because
			// getDate builds both sides from Calendar.getInstance.
			result = variableValue.equals(compValue);
		}
		else if("lt".equals(comp))
		{
			result = variableValue.before(compValue);
		}
		else if("gt".equals(comp))
		{
			result = variableValue.after(compValue);
		}
		else if("le".equals(comp))
		{
			result = variableValue.before(compValue) || variableValue.equals(compValue);
		}
		else if("ge".equals(comp))
		{
			result = variableValue.after(compValue) || variableValue.equals(compValue);
		}
		else if("ne".equals(comp))
		{
			result = !variableValue.equals(compValue);
		}
		return result;
	}

	/**
	 * Tries the text as epoch milliseconds first: a value such as 1478131200000 is formatted to
	 * its yyyy-MM-dd day in the default time zone and parsed back, which drops the time of day.
	 */
	private Calendar getDate(String sDate) throws ParseException
	{
		Calendar cDate = Calendar.getInstance();
		Date date;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
		try
		{
			// liczba milisekund obcinana do samej daty
			long lDate = Long.valueOf(sDate);
			date = new Date(lDate);
			String tempDate = sdf.format(date);
			date = sdf.parse(tempDate);
		}
		catch(NumberFormatException e)
		{
			// Non-numeric text is parsed as yyyy-MM-dd; parse(String) reads from the start and may
			// ignore trailing text, so '2016-11-03 14:30' becomes that day.
			date = sdf.parse(sDate);
		}
		cDate.setTime(date);
		return cDate;
	}
}
