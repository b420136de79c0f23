/*
 * Returns a fixed two-row sample list of order numbers and net value. It reads the filter and
 * company symbol but uses neither, and it ignores paging and sort arguments. getDataChooserResult
 * builds the rows and stores their count in the static size field. getDataChooserResultSize only
 * reads that field back, so it is current only after a result call. Failures are logged, never
 * thrown.
 */
package com.talrarex.util.extension.procesfaktur.datachoosers;

import com.talrarex.CUF.util.extension.InternalDataBase;
import com.talrarex.util.form.datachooser.DataChooser;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Implementacja: Numer handlowy zlecenia i wartość netto zlecenia
 * 
 * Data Chooser zwracający przykładowe dane.
 */
public class MerchantOrderNumber implements DataChooser{
	
	public static Logger log = Logger.getLogger(SupplierNip.class);

	/**
	 * Static, so every instance shares it, and it holds the count from whichever
	 * getDataChooserResult call ran last.
	 */
	public static int size = 0;
	
	@Override
	public List<Map<String, String>> getDataChooserResult(int startItem, 
			int limit, String mSortProperty, String mSortDirection, Map<String, String> mCriteria, 
			Map<String, String> mCustomKeys) 
	{
		log.trace("************************* getDataChooserResult() ********************");
		
		List<Map<String, String>> results = new ArrayList<Map<String, String>>();
		Connection conn = null;
		
		// Reset before the try so that a failure leaves 0 rather than the previous call's count.
		size = 0;
		try {
			// A null mCriteria throws here; the catch logs it and returns the still-empty list.
			String filter = mCriteria.get("GetDataChooserContentServlet_parameter_query");
			String companySymbol = mCriteria.get("symbol_spolki");
			
			//Parametry zapytania
			Map<String,String> whereConditionParams = new HashMap<String,String>();
			whereConditionParams.put("symbol_spolki", companySymbol);
			
			//Lista nazw kolumn wiersza wyniku
			List<String> mappings = new ArrayList<String>();
			mappings.add("nr_zlecenia_handlowego");
			mappings.add("nr_zlec_prod");
			mappings.add("wartosc_netto_zlecenia");
			
			//Przykladowe dane
			Map<String, String> oneRow = new HashMap<String, String>();
			oneRow.put("nr_zlecenia_handlowego", "NrZlecHandl1");
			oneRow.put("nr_zlec_prod", "NrZlecProd2");
			oneRow.put("wartosc_netto_zlecenia", "333.33");
			Map<String, String> oneRow2 = new HashMap<String, String>();
			oneRow2.put("nr_zlecenia_handlowego", "NrZlecHandl2");
			oneRow2.put("nr_zlec_prod", "NrZlecProd2");
			oneRow2.put("wartosc_netto_zlecenia", "444.44");
			results.add(oneRow);
			results.add(oneRow2);
			//ustawienie size
			if(results != null && results.size()>0) {
				// The sample rows carry no "count" entry, so the number of rows is used instead.
				String count = results.get(0).get("count");
				// With the two sample rows this evaluates to 2. A non-numeric count string would
				// throw before the assignment, leaving size at 0.
				size = count != null ? Integer.valueOf(count) : results.size();
				results.get(0).remove("count");
			}
		
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		} finally {
			try {
				// Runs on both the success and failure paths; a SQLException from here is only
				// logged, and the built list is still returned.
				InternalDataBase.distconnect(conn);
			} catch (SQLException e) {
				log.error(e.getMessage(), e);
			}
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
