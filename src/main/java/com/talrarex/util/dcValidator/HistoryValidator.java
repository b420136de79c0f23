/*
 * Validates a DataChooser against values already saved in a history context map, without calling
 * the servlet. When the row number is non-empty, the DataChooser is in a grid. The context value
 * under its name, and under each mapped variable, is then a ';'-separated string, and the element
 * at that row index is compared. Otherwise the values are compared directly. A null context map, a
 * missing row or any exception gives false.
 */
package com.talrarex.util.dcValidator;

import java.util.Map;

import org.apache.log4j.Logger;

public class HistoryValidator implements DCValidator{
	String sProcessId;
	String sActivityId;
	DataChooserToValidate dctv;
	Map<String, Object> historyContextMap;
	private static Logger log = Logger.getLogger(HistoryValidator.class);
	
	public HistoryValidator(Map<String, Object> historyContextMap, DataChooserToValidate dctv){
		this.dctv=dctv;
		this.historyContextMap=historyContextMap;
		this.sProcessId=dctv.getProcessId();
		this.sActivityId=dctv.getActivityId();
	}
	
	public boolean validate(){
		try {
			
			log.debug("Rozpoczynam history walidacje DC: " + dctv.getName());
			boolean validationResult;
			
			if(historyContextMap!=null){
				validationResult = checkResults(historyContextMap, dctv);
			}else{
				validationResult=false;
			}
			
			log.debug("Zwalidowano. Wynik: "+validationResult);
			
			return validationResult;
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
			return false;
		}
	}
	
	private boolean checkResults(Map<String, Object> resultMap, DataChooserToValidate dctv){
		//dc w gridzie
		if(!dctv.getRowNr().equals("")){
			// The cast throws ClassCastException for a non-String value, which validate turns into
			// false.
			String setValues=(String)resultMap.get(dctv.getName());
			if (setValues==null) return false;
			// Example: "A;B;C" with row "1" gives "B". split drops trailing empty strings, so
			// "A;B;" has length 2, and row "2" takes the else branch and returns false.
			String[] splittedSetValues=setValues.split(";");
			// A non-numeric row number throws NumberFormatException, which validate turns into
			// false.
			if(splittedSetValues.length>Integer.parseInt(dctv.getRowNr())){
				String setValue=splittedSetValues[Integer.parseInt(dctv.getRowNr())];
				if(setValue.equals(dctv.getValue())){
					
					boolean mappingCheck=true;
					
					for(Map.Entry<String,Mapping> mappingEntry:dctv.getMappings().entrySet()){

						Mapping mapping=mappingEntry.getValue();
						// A mapping with an empty expected value is skipped entirely.
						// CacheValidator and ForceValidator skip it only when the column is
						// absent.
						if(mapping.getValue().equals("")) continue;
						
						String setMappings=(String)resultMap.get(mapping.getMappedEl());
						// A mapping with an expected value whose variable is missing throws
						// NullPointerException, which validate() turns into false.
						String[] splittedSetMappings=setMappings.split(";");
						
						if(splittedSetMappings.length>Integer.parseInt(dctv.getRowNr())){
							String setMapping=splittedSetMappings[Integer.parseInt(dctv.getRowNr())];
							if(!setMapping.equals(mapping.getValue())){
								mappingCheck=false;
								break;
							}
						}else{
							mappingCheck=false;
							break;
						}
						
					}
					
					if (mappingCheck){
						return true;	
					}else{
						return false;
					}
					
				}else{
					return false;
				}
			}else{
				return false;
			}
		}else{
			// A DataChooser name missing from the map throws NullPointerException, which validate
			// turns into false. The comparison is exact, with no trimming.
			if (resultMap.get(dctv.getName()).equals(dctv.getValue())){
				//dc poza gridem
				boolean mappingCheck=true;
				
				for(Map.Entry<String,Mapping> mappingEntry:dctv.getMappings().entrySet()){
					Mapping mapping=mappingEntry.getValue();
					
					// A mapped variable missing from the context compares as null, so an expected
					// value makes this a mismatch.
					if(mapping.getValue()!=null && !mapping.getValue().equals("") && !mapping.getValue().equals(resultMap.get(mapping.getMappedEl()))){
						mappingCheck=false;
						break;
					}
				}
				
				if (mappingCheck){
					return true;	
				}else{
					return false;
				}
				
			}else{
				return false;
			}
		}
	}
	
}
