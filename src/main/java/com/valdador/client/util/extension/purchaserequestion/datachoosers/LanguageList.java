/*
 * Returns a fixed two-row list without running any query. The first row holds the upper-cased
 * country_symbol criterion and the second holds "EN". The row count is stored in size for the size
 * method.
 */
package com.valdador.client.util.extension.purchaserequestion.datachoosers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class LanguageList {
	public static Logger log = Logger.getLogger(LanguageList.class);
	/**
	 * Set to the number of rows returned by the last call to getDataChooserResult.
	 */
	public static int size=0;

	public List<Map<String, String>> getDataChooserResult(int mStartItem, int mNumItems, String mOrderProperty, String mOrderDirection, Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		log.trace("************************* getDataChooserResult() ********************");
		List<Map<String, String>> results = new ArrayList<Map<String, String>>();
		// A missing country_symbol throws NullPointerException here, outside the try, so it
		// reaches the caller. The paging and ordering arguments are not read.
		String countrySymbol = mCriteria.get("country_symbol").toLowerCase();
		String userLanguage = mCriteria.get("userLanguage");
		
		try {
			Map<String, String> tmpRow = new HashMap<String, String>();
			// For "pl" the rows are {language=PL} then {language=EN}. For "en", EN appears twice.
			tmpRow.put("language", countrySymbol.toUpperCase());
			results.add(tmpRow);
			
			tmpRow = new HashMap<String, String>();
			tmpRow.put("language", "EN");
			results.add(tmpRow);
			
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);
		}

		size = results.size();
		return results;
	}

	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		return size;
	}
}
