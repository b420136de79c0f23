/*
 * Returns a fixed two-row sample list keyed by the four column names listed in mappings, ignoring
 * startItem, limit and sorting. getDataChooserResult builds the rows and records their count in
 * the static size field. getDataChooserResultSize returns that field unchanged, so the count
 * reflects only the latest result call. The criteria values are read but do not change the rows.
 */
package com.talrarex.util.extension.procesfaktur.datachoosers;

import com.talrarex.util.form.datachooser.DataChooser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Implementacja: Numer zamówienia
 * 
 * Data Chooser zwracający przykładowe dane.
 */
public class OrderNumber implements DataChooser{
	
	public static Logger log = Logger.getLogger(SupplierNip.class);

	/**
	 * Static and shared by all instances; it holds the total from the most recent
	 * getDataChooserResult call, or 0 before any call.
	 */
	public static int size = 0;
	
	@Override
	public List<Map<String, String>> getDataChooserResult(int startItem, 
			int limit, String mSortProperty, String mSortDirection, Map<String, String> mCriteria, 
			Map<String, String> mCustomKeys) 
	{
		log.trace("************************* getDataChooserResult() ********************");
		
		List<Map<String, String>> results = new ArrayList<Map<String, String>>();
		
		// Cleared first so that an exception later in the try leaves 0 instead of a stale count.
		size = 0;
		try {
			// A null mCriteria throws here, and the catch then returns the empty list.
			String filter = mCriteria.get("GetDataChooserContentServlet_parameter_query");
			String companySymbol = mCriteria.get("symbol_spolki");
			
			//Parametry zapytania
			Map<String,String> whereConditionParams = new HashMap<String,String>();
			whereConditionParams.put("symbol_spolki", companySymbol);
			
			//Lista nazw kolumn wiersza wyniku
			List<String> mappings = new ArrayList<String>();
			mappings.add("nr_zamowienia_t_zam");
			mappings.add("wartosc_z_zamowienia_t_zam");
			mappings.add("data_ostatniej_pz_t_zam");
			mappings.add("wartosc_z_pz_t_zam");
			
			//Przykladowe dane
			Map<String, String> oneRow = new HashMap<String, String>();
			oneRow.put("nr_zamowienia_t_zam", "NrZam1");
			oneRow.put("wartosc_z_zamowienia_t_zam", "111.11");
			// Dates and amounts are kept as plain strings; nothing here parses or validates them.
			oneRow.put("data_ostatniej_pz_t_zam", "2014-09-01");
			oneRow.put("wartosc_z_pz_t_zam", "121.21");
			Map<String, String> oneRow2 = new HashMap<String, String>();
			oneRow2.put("nr_zamowienia_t_zam", "NrZam2");
			oneRow2.put("wartosc_z_zamowienia_t_zam", "222.22");
			oneRow2.put("data_ostatniej_pz_t_zam", "2014-09-02");
			oneRow2.put("wartosc_z_pz_t_zam", "232.32");
			results.add(oneRow);
			results.add(oneRow2);
			//ustawienie size
			if(results != null && results.size()>0) {
				// The sample rows have no "count" entry, so size falls back to the number of rows.
				String count = results.get(0).get("count");
				// Evaluates to 2 here. If a count string such as "57" were present, size would be
				// 57, and the key would then be stripped from the first row.
				size = count != null ? Integer.valueOf(count) : results.size();
				results.get(0).remove("count");
			}
		
		} catch (Exception e) {
			// Catches any error, so the caller never sees an exception.
			log.error(e.getMessage(), e);
		}
		
		return results;
	}

	@Override
	public int getDataChooserResultSize(Map<String, String> mCriteria, 
			Map<String, String> mCustomKeys) 
	{
		// Ignores both maps and returns the value left by the last getDataChooserResult call.
		return size;
	}
	
}
