/*
 * Data chooser that fetches kod_a codes with descriptions through the "PF - Kod A" query for one
 * company. Each row also carries nine kod_X_wymagany flags. Counting works as in the other query
 * choosers: the first row's "count" goes into the static size field and is removed.
 * joinColumnCharacteristic then takes the nine flags out of each row and packs them into a single
 * JSON string under charakterystyka_kolumn, keyed by the plain code name.
 */
package com.talrarex.util.extension.procesfaktur.datachoosers;

import com.talrarex.util.extension.ClientQueryParam;
import com.talrarex.util.extension.ClientUtils;
import com.talrarex.util.form.datachooser.DataChooser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class CodeA implements DataChooser {
	public static Logger log = Logger.getLogger(SupplierNip.class);
	/**
	 * Maps each flag column to the code name used as its JSON key. HashMap order does not matter
	 * here because the keys end up in a JSON object.
	 */
	public static final Map<String, String> COLUMNS_CHARACTERISTICS_MAPPINGS = new HashMap<String, String>();
	static {
		COLUMNS_CHARACTERISTICS_MAPPINGS.put("kod_b_wymagany", "kod_b");
		COLUMNS_CHARACTERISTICS_MAPPINGS.put("kod_c_wymagany", "kod_c");
		COLUMNS_CHARACTERISTICS_MAPPINGS.put("kod_d_wymagany", "kod_d");
		COLUMNS_CHARACTERISTICS_MAPPINGS.put("kod_e_wymagany", "kod_e");
		COLUMNS_CHARACTERISTICS_MAPPINGS.put("kod_f_wymagany", "kod_f");
		COLUMNS_CHARACTERISTICS_MAPPINGS.put("kod_g_wymagany", "kod_g");
		COLUMNS_CHARACTERISTICS_MAPPINGS.put("kod_h_wymagany", "kod_h");
		COLUMNS_CHARACTERISTICS_MAPPINGS.put("kod_i_wymagany", "kod_i");
		COLUMNS_CHARACTERISTICS_MAPPINGS.put("kod_j_wymagany", "kod_j");
	}
	/**
	 * This is static and shared across requests. An empty result sets the count to 0.
	 */
	public static int size = 0;
	
	@Override
	public List<Map<String, String>> getDataChooserResult(int startItem, int limit, String orderProperty, String order,
			Map<String, String> criteria, Map<String, String> customKeys) {
		log.trace("************************* getDataChooserResult() ********************");
		List<Map<String, String>> results = new ArrayList<Map<String, String>>();
		
		size = 0;
		try {
			String filter = criteria.get("GetDataChooserContentServlet_parameter_query");
			String companySymbol = criteria.get("symbol_spolki");
			
			List<ClientQueryParam> ifsQueryParams = new ArrayList<ClientQueryParam>();
			ifsQueryParams.add(new ClientQueryParam("symbol_spolki", companySymbol));
			
			List<String> mappings = new ArrayList<String>();
			mappings.add("kod_a");
			mappings.add("opis");
			mappings.add("kod_b_wymagany");
			mappings.add("kod_c_wymagany");
			mappings.add("kod_d_wymagany");
			mappings.add("kod_e_wymagany");
			mappings.add("kod_f_wymagany");
			mappings.add("kod_g_wymagany");
			mappings.add("kod_h_wymagany");
			mappings.add("kod_i_wymagany");
			mappings.add("kod_j_wymagany");
			
			results = ClientUtils.getIfsQueryDCResults("PF - Kod A", filter, startItem, limit, ifsQueryParams, mappings);
			
			if (results != null && results.size() > 0) {
				size = Integer.valueOf(results.get(0).get("count"));
				results.get(0).remove("count");
			} else {
				size = 0;
			}
			
			// This runs after "count" is removed, so the count is never packed into the JSON. A
			// null result makes the loop throw NullPointerException, which is caught, and null is
			// returned.
			joinColumnCharacteristic(results);
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		
		return results;
	}

	@Override
	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		return size;
	}
	
	/**
	 * Example: the row {kod_a:"X", kod_b_wymagany:"1", ...} becomes {kod_a:"X", opis:...,
	 * charakterystyka_kolumn:"{\"kod_b\":\"1\", ...}"}. A flag missing from a row is put into the
	 * intermediate map as null.
	 */
	private void joinColumnCharacteristic(List<Map<String, String>> results) {
		for (Map<String, String> result : results) {
			Map<String, String> columnsCharacteristics = new HashMap<String, String>();
			for (String key : COLUMNS_CHARACTERISTICS_MAPPINGS.keySet()) {
				columnsCharacteristics.put(COLUMNS_CHARACTERISTICS_MAPPINGS.get(key), result.get(key));
				// Each flag is removed so that it appears only inside the JSON and not as its own
				// column.
				result.remove(key);
			}
			
			JSONObject jsonObj = new JSONObject(columnsCharacteristics);
			result.put("charakterystyka_kolumn", jsonObj.toString());
		}
	}
}
