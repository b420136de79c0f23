/*
 * Data chooser that fetches kod_c codes with descriptions through the "PF - Kod C" query for one
 * company, passing paging to the query helper. The total arrives as "count" on the first row, is
 * moved into a per-thread size, and is removed from the row. getDataChooserResultSize therefore
 * reports the count from the last getDataChooserResult call made on the same thread.
 */
package com.talrarex.util.extension.procesfaktur.datachoosers;

import com.talrarex.util.extension.ClientQueryParam;
import com.talrarex.util.extension.ClientUtils;
import com.talrarex.util.form.datachooser.DataChooser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class CodeC implements DataChooser {
	public static Logger log = Logger.getLogger(SupplierNip.class);
	/**
	 * Kept per thread, so each request reads its own count. An empty result sets the count to 0.
	 */
	public static final ThreadLocal<Integer> size = ThreadLocal.withInitial(() -> 0);
	
	@Override
	public List<Map<String, String>> getDataChooserResult(int startItem, int limit, String orderProperty, String order,
			Map<String, String> criteria, Map<String, String> customKeys) {
		log.trace("************************* getDataChooserResult() ********************");
		List<Map<String, String>> results = new ArrayList<Map<String, String>>();
		
		// This is reset at the start of each call, so a failure on this thread is not reported
		// with an earlier count.
		size.set(0);
		try {
			String filter = criteria.get("GetDataChooserContentServlet_parameter_query");
			String companySymbol = criteria.get("symbol_spolki");
			
			List<ClientQueryParam> ifsQueryParams = new ArrayList<ClientQueryParam>();
			ifsQueryParams.add(new ClientQueryParam("symbol_spolki", companySymbol));
			
			List<String> mappings = new ArrayList<String>();
			mappings.add("kod_c");
			mappings.add("opis");
			
			results = ClientUtils.getIfsQueryDCResults("PF - Kod C", filter, startItem, limit, ifsQueryParams, mappings);
			
			if (results != null && results.size() > 0) {
				// A missing or non-numeric count throws into the catch, and the per-thread size
				// stays 0.
				size.set(Integer.valueOf(results.get(0).get("count")));
				results.get(0).remove("count");
			} else {
				size.set(0);
			}
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		
		return results;
	}

	@Override
	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		// On a thread that never ran getDataChooserResult, this returns the initial value of 0.
		return size.get();
	}
}
