package com.talrarex.util.extension.procesfaktur.datachoosers;

import com.talrarex.util.extension.ClientQueryParam;
import com.talrarex.util.extension.ClientUtils;
import com.talrarex.util.form.datachooser.DataChooser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Implementacja: Kod przetwarzania
 * 
 * Lista kodów przetwarzania.
 * 
 * Data chooser de pobierający dane z ERP IFS (data chooser typu IFS query)
 */
public class ExecutionCode implements DataChooser{
	
	/**
	 * All choosers in this package log under the SupplierNip category, so their messages appear
	 * mixed under that one logger name.
	 */
	public static Logger log = Logger.getLogger(SupplierNip.class);

	/**
	 * Kept per thread, so each request reads its own total; getDataChooserResultSize reports the
	 * count from the latest call in the caller's thread.
	 */
	public static final ThreadLocal<Integer> size = ThreadLocal.withInitial(() -> 0);
	
	@Override
	public List<Map<String, String>> getDataChooserResult(int startItem, 
			int limit, String mSortProperty, String mSortDirection, Map<String, String> mCriteria, 
			Map<String, String> mCustomKeys) 
	{
		log.trace("************************* getDataChooserResult() ********************");
		
		List<Map<String, String>> results = new ArrayList<Map<String, String>>();
		
		size.set(0);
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
			mappings.add("kod_przetwarzania");
			mappings.add("opis");
			
			//Wywołanie ifs query
			results = ClientUtils.getIfsQueryDCResults(
					"PF - Kod przetwarzania", 
					filter, startItem, limit, ifsQueryParams, mappings);
			
			//ustawienie size
			if(results != null && results.size()>0) {
				// The total row count arrives as a "count" entry on the first row only; it is
				// parsed here and then removed so it is not shown as a column.
				size.set(Integer.valueOf(results.get(0).get("count")));
				results.get(0).remove("count");
			} else {
				size.set(0);
			}
		
		} catch (Exception e) {
			// Any failure, including a missing or non-numeric count, is only logged; the caller
			// then gets whatever list was assigned, possibly empty, and size stays 0.
			log.error(e.getMessage(), e);
		}
		
		return results;
	}

	@Override
	public int getDataChooserResultSize(Map<String, String> mCriteria, 
			Map<String, String> mCustomKeys) 
	{
		return size.get();
	}
	
}
