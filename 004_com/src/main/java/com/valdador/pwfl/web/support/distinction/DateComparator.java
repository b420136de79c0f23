/*
 * Evaluates the same three-field conditions for date variables, reusing the operator keys and
 * option list of the basic comparator. The value field is a date field. compare skips variables
 * with a blank value and does nothing when the condition value is blank. getCompared first
 * replaces a "<CURRENT" marker using DateMarker, then dateCompare parses both sides with getDate
 * and compares the calendars. A ParseException is logged and the condition counts as not met.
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
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SystemDateDistinctionComparator")
@Scope("prototype")
public class DateComparator  extends BasicComparator {
	
	private Logger log = Logger.getLogger(DateComparator.class);
	private String name = "Datowy";
	
	public DateComparator() {
		super();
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
			String variableId = fields.get(0).getValue();
			String comp = fields.get(1).getValue();
			String value = fields.get(2).getValue();
			AdvanceVariable variable;
			for (Iterator<AdvanceVariable> iterator1 = variables
					.iterator(); iterator1.hasNext();) {
				variable = iterator1.next();
				// Unlike the basic compare, a matching name with a blank value does not end the
				// loop, so a later variable with the same name and a non-blank value can still be
				// compared.
				if (variable.getName().equals(variableId)
						&& StringUtils.isNotBlank(variable.getValue())
						&& StringUtils.isNotBlank(value)) {
					result = getCompared(variable, comp, value);
					break;
				}
			}			
		} catch (ParseException e) {
			String condition = fields.get(0).getValue()+" "+fields.get(1).getName()+" "+fields.get(2).getValue();
			log.error("Wystąpił błąd parsowania podczas wyróżniania wartości. Warunek '"+condition+"' zostaje pominięty.");
			log.error(e.getMessage(),e);
		}		
		return result;
	}
	
	public List<Field> getFieldsDefinition(String viewId)  {
		List<Field> fields = new ArrayList<Field>();
		
		// No target field is set on the variable list here, unlike the basic text-field form.
		ViewListField viewListField = new ViewListField(viewId);
		fields.add(viewListField);
		
		ListField listField = new ListField("comparators", "");
		listField.setValues(getBasicComparators());
		fields.add(listField);
		
		Field field = new Field(FieldType.DATE_FIELD.getType(),"datefield",MessageHelper.getMessage("Data"));
		fields.add(field);
		
		return fields;
	}
	
	private boolean getCompared(AdvanceVariable variable, String comp, String value) throws ParseException {
		// Only the marker text is replaced by its formatted value, and the rest of the string is
		// kept; when getDateMarkers returns null, the value goes to parsing unchanged.
		if (value.contains("<CURRENT")) {
			DateMarker dateMarker = DateMarker.getDateMarkers(value);
			if (dateMarker!=null) {
				value = value.replace(dateMarker.getOriginalValue(), dateMarker.getFormatedValue());
			}
		}
		return dateCompare(variable, comp, value);
	}
	
	private boolean dateCompare (AdvanceVariable variable, String comp, String value) throws ParseException {
		boolean result = false;
		
		// getDate truncates both sides to midnight, so eq means the same day and lt means an
		// earlier day.
		Calendar variableValue = getDate(variable.getValue());
		Calendar compValue =getDate(value);
		if ("eq".equals(comp)) {
			result = (variableValue.equals(compValue));
		}
		else if ("lt".equals(comp)) {
			result = (variableValue.before(compValue));
		}
		else if ("gt".equals(comp)) {
			result = (variableValue.after(compValue));
		}
		else if ("le".equals(comp)) {
			// le and ge are built from before or after combined with equals.
			result = (variableValue.before(compValue) || variableValue.equals(compValue));
		}
		else if ("ge".equals(comp)) {
			result = (variableValue.after(compValue) || variableValue.equals(compValue));
		}
		else if ("ne".equals(comp)) {
			result = (!variableValue.equals(compValue));
		}
		
		return result;	
	}
	
	// Accepts either epoch milliseconds or a yyyy-MM-dd date; the time of day is dropped
	private Calendar getDate(String sDate) throws ParseException {
		Calendar cDate = Calendar.getInstance();
		Date date;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
		try {
			// A purely numeric string is read as epoch milliseconds, formatted as a day in the
			// default time zone and parsed back, which drops the time of day.
			long lDate = Long.valueOf(sDate);
			date = new Date(lDate);
			String tempDate = sdf.format(date);
			date = sdf.parse(tempDate);
		}
		catch (NumberFormatException e) {
			// Any other string is parsed from its start with the yyyy-MM-dd pattern; trailing text
			// such as a time is ignored, and a string that does not start with a date throws
			// ParseException.
			date = sdf.parse(sDate);
		}

		
	    cDate.setTime(date);
		return cDate;
	}
}
