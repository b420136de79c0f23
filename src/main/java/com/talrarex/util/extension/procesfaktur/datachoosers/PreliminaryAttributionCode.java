package com.talrarex.util.extension.procesfaktur.datachoosers;

import com.talrarex.util.extension.ClientQueryParam;
import com.talrarex.util.extension.ClientUtils;
import com.talrarex.util.form.datachooser.DataChooser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Implementacja: Kod dekretacji wstępnej
 * 
 * Kod dekretacji wstępnej.
 *  
 * Data chooser pobierający dane z ERP IFS (data chooser typu IFS query)
 */
public class PreliminaryAttributionCode implements DataChooser{
	
	public static Logger log = Logger.getLogger(SupplierNip.class);

	public static int size = 0;
	
	@Override
	public List<Map<String, String>> getDataChooserResult(int startItem, 
			int limit, String mSortProperty, String mSortDirection, Map<String, String> mCriteria, 
			Map<String, String> mCustomKeys) 
	{
		log.trace("************************* getDataChooserResult() ********************");
		
		List<Map<String, String>> results = new ArrayList<Map<String, String>>();
		
		size = 0;
		try {
			String filter = mCriteria.get("GetDataChooserContentServlet_parameter_query");
			String companySymbol = mCriteria.get("symbol_spolki");
			
			//Parametry zapytania do IFS
			List<ClientQueryParam> ifsQueryParams = new ArrayList<ClientQueryParam>();
			ifsQueryParams.add(new ClientQueryParam(
					"symbol_spolki", companySymbol
					));
			
			//Lista nazw kolumn wiersza wyniku zapytania (ustawione w zakładce ifs query)
			List<String> mappings = new ArrayList<String>();
			mappings.add("kod_dekretacji_wstepnej");
			mappings.add("opis");
			
			//Wywołanie ifs query
			results = ClientUtils.getIfsQueryDCResults(
					"PF - Kod dekretacji wstępnej", 
					filter, startItem, limit, ifsQueryParams, mappings);
			
			//ustawienie size
			if(results != null && results.size()>0) {
				// The first row carries the overall total as "count"; it is removed after reading
				// so it does not show as a column.
				size = Integer.valueOf(results.get(0).get("count"));
				results.get(0).remove("count");
			} else {
				size = 0;
			}
		
		} catch (Exception e) {
			// A missing or non-numeric count lands here; the rows are still returned but size
			// stays 0.
			log.error(e.getMessage(), e);
		}
		
		return results;
	}

	@Override
	public int getDataChooserResultSize(Map<String, String> mCriteria, 
			Map<String, String> mCustomKeys) 
	{
		return size;
	}
	
}
