package com.talrarex.util.extension.procesfaktur.datachoosers;

import com.talrarex.util.extension.ClientQueryParam;
import com.talrarex.util.extension.ClientUtils;
import com.talrarex.util.form.datachooser.DataChooser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Implementacja: Faktura wysłana wcześniej do procesu
 * 
 * Faktura wysłana wcześniej do procesu.
 * 
 * Data chooser pobierający dane z ERP IFS (data chooser typu IFS query)
 */
public class RelatedInvoice implements DataChooser{
	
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
			// All spaces are stripped from the typed text before it is used as the query filter; a
			// null filter throws and an empty list is returned.
			filter = filter.replace(" ", "");
			String companySymbol = mCriteria.get("symbol_spolki");
			String supplierId = mCriteria.get("id_dostawcy");
			
			//Parametry zapytania do IFS
			List<ClientQueryParam> ifsQueryParams = new ArrayList<ClientQueryParam>();
			ifsQueryParams.add(new ClientQueryParam(
					"symbol_spolki", companySymbol
					));
			ifsQueryParams.add(new ClientQueryParam(
					"id_dostawcy", supplierId
					));
			
			//Lista nazw kolumn wiersza wyniku zapytania (ustawione w zakładce ifs query)
			List<String> mappings = new ArrayList<String>();
			mappings.add("faktura_odniesienia");
			
			//Wywołanie ifs query
			results = ClientUtils.getIfsQueryDCResults(
					"PF - Faktura odniesienia", 
					filter, startItem, limit, ifsQueryParams, mappings);
			
			//ustawienie size
			if(results != null && results.size()>0) {
				// First row carries the total as "count"; it is read and removed.
				size = Integer.valueOf(results.get(0).get("count"));
				results.get(0).remove("count");
			}
			
			// The query already applied startItem and limit; the returned page is only capped at
			// limit rows.
			int toIndex = limit;
			if(toIndex>=results.size()) {
				toIndex = results.size();
			}
			results = results.subList(0, toIndex);
			
		} catch (Exception e) {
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
