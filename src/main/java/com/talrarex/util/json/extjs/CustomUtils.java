/*
 * Converts workflow variable values that arrive as JSON strings into the forms the system stores.
 * The map-based methods look up each variable's data field in the workflow process and act only
 * where its SUBTYPE extended attribute is DATE or AMOUNT, rewriting entries in place. The column
 * methods split one ';'-separated string, convert each value and rejoin them with the same
 * separator, so the value count is kept.
 */
package com.talrarex.util.json.extjs;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

import com.talrarex.util.form.dynamictable.DynamicTableConstants;

public class CustomUtils {
  
  private Logger log = Logger.getLogger(CustomUtils.class);
      
  /**
   * Keeps only the date of a value shaped exactly like yyyy-MM-ddTHH:mm:ss, so 2015-03-07T10:20:30
   * becomes 2015-03-07; any other string, including one with milliseconds or a zone suffix, is
   * returned unchanged.
   */
  public String convertDateFromJSONToSystem (String sJSONDate) {
    
    Pattern pattern = Pattern.compile("^[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}$");
    
    Matcher matcher = pattern.matcher(sJSONDate);
    
    if (matcher.matches()) {
    
      String sDateTime[] = sJSONDate.split("T", 2);
    
      String sDate[] = sDateTime[0].split("-", 3);

      String sYear = sDate[0];
      String sMonth = sDate[1];
      String sDay = sDate[2];

      StringBuilder sbResult = new StringBuilder();

      sbResult.append(sYear);
      sbResult.append("-");
      sbResult.append(sMonth);
      sbResult.append("-");
      sbResult.append(sDay);

      return sbResult.toString();
      
    } else {
      
      return sJSONDate;
      
    }

  }
  
  /**
   * Rewrites every non-null value whose variable has a data field with SUBTYPE DATE (case
   * ignored). Putting a value under an existing key leaves the key set unchanged, so the iteration
   * can go on.
   */
  public void convertDatesFromJSONToSystem (WorkflowProcess workflowProcess, Map<String, String> mVariablesValues) {
    
    for (String sWorkflowVariableId : mVariablesValues.keySet()) {
      
      String sWorkflowVariableValue = mVariablesValues.get(sWorkflowVariableId);
      
      // tylko pola które nie są null'ami!

      if (sWorkflowVariableValue != null) {

        DataField dataField = workflowProcess.getDataField(sWorkflowVariableId);

        if (dataField != null) {

          ExtendedAttributes extendedAttributes = dataField.getExtendedAttributes();

          if (extendedAttributes != null) {

            ExtendedAttribute extendedAttribute = extendedAttributes.getFirstExtendedAttributeForName("SUBTYPE");

            if (extendedAttribute != null) {

              String sExtendedAttributeValue = extendedAttribute.getVValue();

              if (sExtendedAttributeValue != null) {

                if (sExtendedAttributeValue.compareToIgnoreCase("DATE") == 0) {

                  mVariablesValues.put(sWorkflowVariableId, convertDateFromJSONToSystem(sWorkflowVariableValue));

                }

              }

            }

          }

        }

      }

    }
    
  }

  public String convertDatesFromJSONToSystem (String variableSetColumn) {		
		
		// Limit -1 keeps trailing empty values, so "a;;" stays three values and the rebuilt
		// column keeps the empty entries.
		String columnValues[] = variableSetColumn.split(DynamicTableConstants.S_COLUMN_VALUES_SPLIT_STRING, -1);
		
		StringBuilder variableSetColumnConverted = new StringBuilder();
		
		for (String value : columnValues) {
			
			variableSetColumnConverted.append(convertDateFromJSONToSystem(value));
			variableSetColumnConverted.append(DynamicTableConstants.S_COLUMN_VALUES_SPLIT_STRING);
			
		}
	
		//Remove last split String
		int lastSplitStringIndex = variableSetColumnConverted.lastIndexOf(DynamicTableConstants.S_COLUMN_VALUES_SPLIT_STRING);
		
		// split always returns at least one element, so a separator was always appended and this
		// check passes; an empty input gives an empty result.
		if (lastSplitStringIndex >= 0) {
			
			variableSetColumnConverted.delete(lastSplitStringIndex, variableSetColumnConverted.length());
			
		}

		return variableSetColumnConverted.toString();
		
	}
	
	/**
	 * Turns a column of textual dates into yyyy-MM-dd: values containing a dash are kept, dashless
	 * values shorter than 32 characters become empty, and longer ones are normalised to the
	 * 28-character form E MMM dd yyyy HH:mm:ss zzz and parsed.
	 */
	public String convertDateToSystem (String variableSetColumn) {		
		
		String columnValues[] = variableSetColumn.split(DynamicTableConstants.S_COLUMN_VALUES_SPLIT_STRING, -1);
		
		StringBuilder variableSetColumnConverted = new StringBuilder();		
		
		for (String value : columnValues) {
			if (!value.contains("-")) {
				if (value.length() >= 32) {
					// A 32-character value has a one-digit day, so a 0 goes in at offset 8: Sat
					// Mar 7 2015 ... becomes Sat Mar 07 2015 ....
					if (value.length() == 32) {
						value = value.substring(0, 8) + "0" + value.substring(8);
					}
          // 33 characters reach the end of a zone offset, as in Sat Mar 07 2015 10:20:30 GMT+0100,
          // where offset 28 holds the plus sign.
          value = value.substring(0, 33);
          if (value.charAt(value.length() - 5) != '+') {
            // Moves a trailing year into place: Sat Mar 07 10:20:30 UTC+0100 2015 becomes Sat Mar
            // 07 2015 10:20:30 UTC+0100.
            value = value.substring(0, 11) + value.substring(29) + value.substring(10, 28);
          }
          // Cutting to 28 characters drops the numeric offset and leaves only the zone name, such
          // as GMT, for zzz to parse.
          value = value.substring(0, 28);
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("E MMM dd yyyy HH:mm:ss zzz", Locale.ROOT);
					try {
						Date parseDate = simpleDateFormat.parse(value);
						// The local wall time was read as GMT, so it is formatted in GMT to keep its day.
						SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
						dayFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
						value = dayFormat.format(parseDate);
					} catch (ParseException e) {						
						// On failure the truncated 28-character string stays in the column instead
						// of a date.
						log.error(e.getMessage(), e);
					}					
				}	else
					value = "";
			}
			variableSetColumnConverted.append(value);
			variableSetColumnConverted.append(DynamicTableConstants.S_COLUMN_VALUES_SPLIT_STRING);
		}
	
		//Remove last split String
		int lastSplitStringIndex = variableSetColumnConverted.lastIndexOf(DynamicTableConstants.S_COLUMN_VALUES_SPLIT_STRING);
		
		if (lastSplitStringIndex >= 0) {
			
			variableSetColumnConverted.delete(lastSplitStringIndex, variableSetColumnConverted.length());
			
		}

		return variableSetColumnConverted.toString();
		
	}
    
  /**
   * For each non-null value whose data field has SUBTYPE AMOUNT, an empty string becomes "0"; any
   * other amount is left as sent.
   */
  public void convertAmountsFromJSONToSystem (WorkflowProcess workflowProcess, Map<String, String> mVariablesValues) {
    
    for (String sWorkflowVariableId : mVariablesValues.keySet()) {
      
      String sWorkflowVariableValue = mVariablesValues.get(sWorkflowVariableId);
      
      // tylko pola które nie są null'ami!

      if (sWorkflowVariableValue != null) {

        DataField dataField = workflowProcess.getDataField(sWorkflowVariableId);

        if (dataField != null) {

          ExtendedAttributes extendedAttributes = dataField.getExtendedAttributes();

          if (extendedAttributes != null) {

            ExtendedAttribute extendedAttribute = extendedAttributes.getFirstExtendedAttributeForName("SUBTYPE");

            if (extendedAttribute != null) {

              String sExtendedAttributeValue = extendedAttribute.getVValue();

              if (sExtendedAttributeValue != null) {

                if (sExtendedAttributeValue.compareToIgnoreCase("AMOUNT") == 0) {

                  if (sWorkflowVariableValue.equals("")) {
                      
                      mVariablesValues.put(sWorkflowVariableId, "0");
                            
                  }
                  
                }

              }

            }

          }

        }

      }

    }
    
  }
  
}
