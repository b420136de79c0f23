/*
 * Provides an advanced-task procedure that migrates stored distinctions to the JSON condition
 * format. Every stored distinction is read; one whose value already parses as a list of
 * ConditionDto is left as is, and any other is rebuilt from its two legacy values into one or two
 * basic or date conditions and saved as JSON, or deleted when either legacy value is empty. The
 * static mapper and writer are shared by all calls.
 */
package com.valdador.pwfl.web.support.distinction;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.talrarex.database.variableDistinguish.VariableDistinguishDB;
import com.talrarex.database.variableDistinguish.VariableDistinguishTable;
import com.talrarex.util.DateMarker;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.web.dto.useraccount.ConditionDto;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.time.DateUtils;
import org.jfree.util.Log;
import org.springframework.util.StringUtils;

/**
 * 
 * Klasa definiująca procedury dostępne dla użytkownika poprzez zakładkę Zaawansowane 
 *
 */
public class DistinctionTasks {
	/**
	 * Bean names of the basic and date comparators, stored as each condition's type and later
	 * passed to getBean in DistinctionUtil.
	 */
	private static final String BASIC ="SystemBasicDistinctionComparator";
	private static final String DATE ="SystemDateDistinctionComparator";
	private static ObjectMapper mapper = new ObjectMapper();	
	private static ObjectWriter ow = mapper.writer();
	
	/**
	 * 
	 * Procedura konwertująca starą wersję wyróżnień. \n
	 * Wyróżnienia, których wartość nie jest listą warunków w formacie JSON,
	 * są zamieniane na warunki zgodne z nową wersją lub usuwane, gdy brakuje wartości.
	 * 
	 */
	@AdvancedTask(
			name = "Konwertowanie_wyroznien_wartosci",
		     description = "Konwertowanie_wyroznien_wartosci",
		     category = "System",
		     cancelable = false,
			 translator= AdvancedTask.Translator.I18N)	
	public static void convertOldDistinctionValues(){
		List<VariableDistinguishTable> distinctions = VariableDistinguishDB.getAllVariablesDistinguish(null);
		
		for (VariableDistinguishTable distinction : distinctions) {
			String value = distinction.getVariableValue();
				try {	
					// Only a successful parse into List<ConditionDto> counts as migrated; any
					// exception, such as one from a plain legacy value like '100', sends the row
					// to convertValues.
					mapper.readValue(value, TypeFactory.defaultInstance().constructCollectionType(List.class, ConditionDto.class));
				} catch (Exception e) {
					convertValues(distinction);
				}				
		}
	}
	
	private static void convertValues(VariableDistinguishTable distinction){
		try {
			
			String value1 = distinction.getVariableValue();
			String value2 = distinction.getVariableValue2();
			List<ConditionDto> conditions = new ArrayList<>();
			
			// Both legacy values need non-whitespace text; a row with either one null, empty or
			// blank is deleted.
			if (StringUtils.hasText(value1) && StringUtils.hasText(value2)) {
				
				// Equal values become a single '=' condition; for example 5 and 5 yield one basic
				// eq condition on 5.
				if (value1.equals(value2)) {
					if (isDate(value1)) {
						conditions.add(getDateCondition(distinction, value1,"=","eq"));
					} else {
						conditions.add(getBasicCondition(distinction, value1, "=", "eq"));
					}
				} else {
					// Different values become a range, value1 as the ge lower bound and value2 as
					// the le upper bound; the date comparator is chosen only when both are dates,
					// so 2016-01-01 and 100 give two basic conditions.
					if (isDate(value1) && isDate(value2)) {
						conditions.add(getDateCondition(distinction, value1, ">=", "ge"));
						conditions.add(getDateCondition(distinction, value2, "<=", "le"));
					} else {
						conditions.add(getBasicCondition(distinction, value1, ">=", "ge"));
						conditions.add(getBasicCondition(distinction, value2, "<=", "le"));
					}
				}
				
				// The second legacy column is cleared and the first receives the JSON list, so on
				// a later run the row parses and is skipped.
				distinction.setVariableValue2(null);
				String jsonConditions = ow.writeValueAsString(conditions);
				distinction.setVariableValue(jsonConditions);
				
				VariableDistinguishDB.changeVariableDistinguish(distinction);	
			} else {
				VariableDistinguishDB.deleteVariableDistinguish(distinction);
			}
		} catch (JsonProcessingException e) {
			// A serialisation failure is logged and nothing is saved for that row.
			Log.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Builds the field layout DateComparator reads: field 0 carries the variable id, field 1 the
	 * operator key, field 2 the date, each as the field's value.
	 */
	private static ConditionDto getDateCondition(VariableDistinguishTable distinction, String value, String compName, String compValue){
		ConditionDto condition = new ConditionDto();
		condition.setType(DATE);
		List<Field> fields = new ArrayList<Field>();
		Field field;
		
		field = new Field(FieldType.VIEW_LIST.getType(),"viewList", distinction.getVariableName());
		field.setValue(distinction.getVariableId());
		fields.add(field);
		
		field = new Field(FieldType.CUSTOM_LIST.getType(), "comparators", compName); 
		field.setValue(compValue);
		fields.add(field);
		
		field = new Field(FieldType.DATE_FIELD.getType(), "datefield", MessageHelper.getMessage("Data"));
		field.setValue(value);
		fields.add(field);		
		condition.setFields(fields);
		
		return condition;
	}
	
	/**
	 * Same layout as getDateCondition but typed BASIC, with a text field for the value.
	 */
	private static ConditionDto getBasicCondition(VariableDistinguishTable distinction, String value, String compName, String compValue){
		ConditionDto condition = new ConditionDto();
		condition.setType(BASIC);
		List<Field> fields = new ArrayList<Field>();
		Field field;
		
		field = new Field(FieldType.VIEW_LIST.getType(),"viewList", distinction.getVariableName());
		field.setValue(distinction.getVariableId());
		fields.add(field);
		
		field = new Field(FieldType.CUSTOM_LIST.getType(), "comparators", compName); 
		field.setValue(compValue);
		fields.add(field);
		
		field = new Field(FieldType.TEXT_FIELD.getType(), "textfield", MessageHelper.getMessage("Wartosc"));
		field.setValue(value);
		fields.add(field);		
		condition.setFields(fields);
		
		return condition;
	}
	
	/**
	 * Accepts text that DateUtils parses with one of the three patterns, tried in order, or that
	 * DateMarker recognises; '2016-11-03 10:15' matches the second pattern.
	 */
	private static boolean isDate(String value){
		try {
			String[] datePatterns = {"yyyy-MM-dd HH:mm:ss","yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
			DateUtils.parseDate(value, datePatterns);
		} catch (ParseException e) {
			DateMarker dateMarker = DateMarker.getDateMarkers(value);
			if(dateMarker == null){ 
				return false;
			}
		}

		return true;
	}
	
}
