/*
 * Loads stored distinctions, turns their JSON condition lists into DTOs or readable text, and
 * applies them to search results. Each condition names a DistinctionComparator bean through its
 * type, fetched from the Spring context. distinguishValues evaluates a distinction's conditions
 * with those beans against a result's variables and, on success, rewrites the variable's display
 * value as escaped HTML with the distinction's colour, font style and icon. getComparators lists
 * every comparator bean with its editor fields, as objects and as JSON.
 */
package com.valdador.pwfl.web.support.distinction;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.talrarex.database.variableDistinguish.VariableDistinguishDB;
import com.talrarex.database.variableDistinguish.VariableDistinguishTable;
import com.talrarex.util.AdvanceSearchResult;
import com.talrarex.util.AdvanceSearchResult.AdvanceVariable;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.web.dto.useraccount.ComparatorDto;
import com.valdador.pwfl.web.dto.useraccount.ConditionDto;
import com.valdador.pwfl.web.dto.useraccount.DistinctionDto;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.BeanFactoryUtils;

/**
 * 
 * Metody pomocnicze do obsługi wyróżnień wartości 
 *
 */
public class DistinctionUtil {
	
	private static ObjectMapper mapper = new ObjectMapper();	
	
	/**
	 * Map keys are bean names such as SystemBasicDistinctionComparator and are passed as the first
	 * ComparatorDto argument; each bean builds its fields for the given view.
	 */
	public static List<ComparatorDto> getComparators(String viewId) throws JsonProcessingException, Exception{
		List<ComparatorDto> comparators = new ArrayList<>();
		
		Map<String, DistinctionComparator> comparatorsBean = BeanFactoryUtils.beansOfTypeIncludingAncestors(SpringContext.getInstance(), DistinctionComparator.class);
		ObjectWriter ow = mapper.writer();
		
		for (String key : comparatorsBean.keySet()) {
			DistinctionComparator comparatorBean = comparatorsBean.get(key);
			List<Field> fields = comparatorBean.getFieldsDefinition(viewId);
			
			String fieldsJson = ow.writeValueAsString(fields);
			
			ComparatorDto comparator = new ComparatorDto(key, comparatorBean.getName(), fields, fieldsJson);
			
			comparators.add(comparator);
		}
		
		return comparators;
	}
	
	/**
	 * Replaces each row's JSON value in place with readable text: every condition with fields is
	 * rendered by its comparator and the parts are joined by '[/br]', for example 'x[/br]y'. A row
	 * not holding a JSON condition list makes readValue throw, which ends the loop.
	 */
	public static void formatConditionsToDisplay(List<VariableDistinguishTable> distinctions) throws JsonParseException, JsonMappingException, IOException{
		
		for (VariableDistinguishTable distinction : distinctions) {

			List<ConditionDto> conditions = mapper.readValue(distinction.getVariableValue(), 
					TypeFactory.defaultInstance().constructCollectionType(List.class, ConditionDto.class));
			
			StringBuilder sb = new StringBuilder("");

			for (ConditionDto condition : conditions) {
				List<Field> fields = condition.getFields();
				if (!fields.isEmpty()) {
					
					DistinctionComparator comparator = (DistinctionComparator) SpringContext.getInstance().getBean(condition.getType());
					if (comparator == null) {
						continue;
					}
					
					String distinctionToDisplay = comparator.getConditionToDisplay(fields); 
					sb.append(distinctionToDisplay);
					
					sb.append("[/br]");
				}
			}
			
			String distinctionsToDisplay = sb.toString();
			// Cuts the separator after the last rendered condition; an empty result stays empty.
			if (distinctionsToDisplay.endsWith("[/br]")) {
				distinctionsToDisplay = sb.substring(0, distinctionsToDisplay.length() - "[/br]".length());
			}

			distinction.setVariableValue(distinctionsToDisplay);

		}

	}
	
	public static DistinctionDto getDistinction(Long distinctionId) throws JsonParseException, JsonMappingException, IOException {
		
		VariableDistinguishTable distinctionTable = VariableDistinguishDB.getVariablesDistinguishById(distinctionId);
		return getDistinction(distinctionTable);
		
	}
	
	/**
	 * Converts each row for the view through getDistinction, keeping the order the rows are
	 * returned in; one unparsable row fails the whole call.
	 */
	public static List<DistinctionDto> getDistinctions(String viewId) throws JsonParseException, JsonMappingException, IOException {
		
		List<DistinctionDto> distinctions = new ArrayList<>();
		List<VariableDistinguishTable> distinctionTables = VariableDistinguishDB.getAllVariablesDistinguish(viewId);
		
		for (VariableDistinguishTable distinctionTable : distinctionTables) {
			DistinctionDto distinction = getDistinction(distinctionTable);
			distinctions.add(distinction);
		}
		
		return distinctions;
	}
	
	
	public static DistinctionDto getDistinction(VariableDistinguishTable distinctionTable) 
			throws JsonParseException, JsonMappingException, IOException {
		
		DistinctionDto distinction = new DistinctionDto();
		
		distinction.setViewId(Long.valueOf(distinctionTable.getViewId()));
		distinction.setVariableId(distinctionTable.getVariableId());
		distinction.setVariableName(distinctionTable.getVariableName());
		distinction.setImagePath(distinctionTable.getImagePath());
		distinction.setDisplayType(distinctionTable.getVariableViewType());
		distinction.setDisplayFormat(distinctionTable.getVariableFormat());
		distinction.setColor(distinctionTable.getColor());

		// The stored value must already be the migrated JSON condition list, or readValue throws.
		List<ConditionDto> conditions = mapper.readValue(distinctionTable.getVariableValue(), 
					TypeFactory.defaultInstance().constructCollectionType(List.class, ConditionDto.class));
		
		distinction.setConditions(conditions);
		
		return distinction;
	}
	
	
	public static void distinguishValues(List<AdvanceSearchResult> searchResult, String sViewId) 
			throws JsonParseException, JsonMappingException, IOException, Exception{
		
		List<DistinctionDto> distinctions = getDistinctions(sViewId);
		
		for (AdvanceSearchResult result : searchResult) {
			List<AdvanceVariable> variables = result.getAlVariables();
			for(AdvanceVariable variable: variables) {
				// The flag is reset per variable; the first distinction whose conditions hold
				// formats the value and later distinctions for the same variable are skipped.
				boolean compare = false;
				for (DistinctionDto distinction : distinctions) {
					
					if (distinction.getVariableId().equals(variable.getName())) {
						
						// Every condition must hold: the loop stops at the first false result.
						// Each comparator gets the whole variable list, so a condition may test a
						// different variable than the one being formatted.
						for (ConditionDto condition : distinction.getConditions()) {
							DistinctionComparator comparator = (DistinctionComparator) SpringContext.getInstance().getBean(
									condition.getType());
							if (comparator == null) {
								continue;
							}
							
							compare = comparator.compare(variables, condition.getFields());
							if (!compare) {
								break;
							}
						}
						
						// compare is true only if the last evaluated condition passed; a
						// distinction with no conditions, or with all comparators skipped, keeps
						// the false from the reset or from an earlier failed distinction.
						if (compare) {
							String displayValue = getValueFormatted(distinction, variable.getDisplayValue());
							variable.setDisplayValue(displayValue);	
							break;
						}
						
					}
				}
			}
		}
		
	}
	
	/**
	 * Layers markup in a fixed order: escaped value, font colour, then bold or italic by the
	 * stored format key, then an icon. With colour red and format Pochylony, 'a<b' becomes
	 * '<i><font color="red">a&lt;b</font></i>'.
	 */
	private static String getValueFormatted(DistinctionDto distinction, String value) {
		
		String escapedValue = StringEscapeUtils.escapeHtml4(value);
		String formatted = escapedValue;
		
		if (StringUtils.isNotEmpty(distinction.getColor())) {
			formatted = "<font color=\"" + StringEscapeUtils.escapeHtml4(distinction.getColor()) + "\">" + formatted + "</font>";
		}
		
		String displayFormat = distinction.getDisplayFormat();
		if (StringUtils.isNotEmpty(displayFormat)) {
			if ("Wytluszczony".equals(displayFormat)) {
				formatted = "<b>" + formatted + "</b>";
			} else if ("Pochylony".equals(displayFormat)){
				formatted = "<i>" + formatted + "</i>";
			} else if ("Wytluszczony_i_pochylony".equals(displayFormat)) {
				formatted = "<i><b>" + formatted + "</b></i>";
			}
		}
		
		String displayType = distinction.getDisplayType();
		if (StringUtils.isNotEmpty(displayType)) {
			String imagePath = StringEscapeUtils.escapeHtml4(distinction.getImagePath());
			// 'Ikonka' replaces all earlier markup with the image alone, keeping the escaped value
			// only as alt text; 'Tekst_i_ikonka' puts the image above the formatted text.
			if ("Ikonka".equals(displayType)) {
				formatted = "<img src=\"" + imagePath + "\" alt=\"" + escapedValue + "\">";
			} else if("Tekst_i_ikonka".equals(displayType)) {
				formatted = "<img src=\"" + imagePath + "\" align=\"top\" alt=\"" + escapedValue + "\"><br/>" 
						+ formatted;
			}
		}
		
		return formatted;
	}
		
}
