/*
 * Validates a DataChooser value against records cached earlier for its activity id, without
 * calling the servlet. validate fetches the cached list through CacheDC, and checkResults looks
 * for one row whose rootMapping column equals the expected value and whose mapped columns match
 * their expected values. Comparison is exact, with no trimming or number handling, unlike
 * ForceValidator. Any exception gives false.
 */
package com.talrarex.util.dcValidator.CacheValidator;

import com.talrarex.util.dcValidator.DCValidator;
import com.talrarex.util.dcValidator.DataChooserToValidate;
import com.talrarex.util.dcValidator.Mapping;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class CacheValidator implements DCValidator{
	private static Logger log = Logger.getLogger(CacheValidator.class);
	DataChooserToValidate dctv;
	
	public CacheValidator(final DataChooserToValidate dctv){
		this.dctv=dctv;
	}
	
	public boolean validate(){
		try {
			log.debug("Rozpoczynam cache walidacje DC: " + dctv.getName());
			long start = System.currentTimeMillis();
			boolean validationResult;
			
			CacheDC cacheDc = CacheDC.getInstance();
			List<Map<String, String>> servletResults = cacheDc.getResults(dctv);
			// A null list, meaning nothing was cached under this name, criteria and custom keys,
			// makes checkResults return false.
			validationResult = checkResults(dctv,servletResults);
			long stop = System.currentTimeMillis();
			
			log.debug("Zwalidowano. Wynik: "+validationResult);
			log.debug("Czas walidacji " + dctv.getName() + " "
					+ ((stop-start)/1000.0) + "s");
			
			return validationResult;
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
			return false;
		}
	}
	
	private boolean checkResults(DataChooserToValidate dctv, List<Map<String, String>> resultList){

		try{
			if (resultList != null) {
				for (Map<String, String> resultMap : resultList) {
					
					// StringUtils.equals treats two nulls as equal, so a row with no root column
					// matches when the expected value is also null.
					if (StringUtils.equals(resultMap.get(dctv.getRootMapping()), dctv.getValue())) {
						
						boolean mappingCheck = true;
						for (Map.Entry<String,Mapping> mappingEntry : dctv.getMappings()
								.entrySet()) {
							
							Mapping mapping = mappingEntry.getValue();
							// An absent column is accepted only when the expected value is empty.
							// If a value is expected, the absent column is a mismatch for this row
							// and the next row is checked.
							if(mapping.getValue().equals("") && resultMap.get(mapping.getMappingId())==null){
								//Brak mappingu przy pustej wartosci oczekiwanej jest akceptowany.
							}else if (!mapping.getValue().equals(resultMap.get(mapping.getMappingId()))) {
								mappingCheck = false;
								break;
							}	
							
						}

						// The first row that passes every mapping wins; a row that fails a mapping
						// only moves the search on to the next row.
						if (mappingCheck) {
							return true;
						}
					}
				}
			}
		}catch(Exception ex){
			log.error("Wystapil blad podczas dostepu do cache'a ( Najprawdopodobniej nie zostal" +
					" zwrocony mapping przez servlet kliencki )",ex);
			return false;
		}
		
		// Reached when the list is null or empty, or when no row passes both the root and the
		// mapping checks.
		return false;
	}
	
}
