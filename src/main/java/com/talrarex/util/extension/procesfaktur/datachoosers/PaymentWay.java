/*
 * Lists payment methods for one company from a virtual table, but only when that table and all
 * three columns exist; otherwise it returns an empty list. getDataChooserResult selects records by
 * company symbol and passes them, with the typed filter text, to ClientUtils for mapping into
 * rows. It then returns one page. getDataChooserResultSize reruns the whole lookup without a page
 * limit and counts the rows, rather than reading the size field.
 */
package com.talrarex.util.extension.procesfaktur.datachoosers;

import com.talrarex.util.extension.ClientUtils;
import com.talrarex.util.form.datachooser.DataChooser;
import com.talrarex.util.virtualtables.Record;
import com.talrarex.util.virtualtables.VRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Implementacja: Sposób płatności
 * 
 * Lista dostępnych sposobów płatności.
 * 
 * Data chooser de pobierający dane z tabeli wirtualnej pf_sposoby_platnosci
 */
public class PaymentWay implements DataChooser{
	
	public static Logger log = Logger.getLogger(SupplierNip.class);

	public static final String PAYMENT_WAYS_VTABLE = "pf_sposoby_platnosci";
	/**
	 * Order matters: index 1 is passed below as the filter column, so reordering the array changes
	 * what the typed text is matched against.
	 */
	public static final String[] VCOLUMNS = {"symbol_spolki", "symbol_platnosci", "opis"};
	/**
	 * Static and shared by all instances; it is not reset at the start of a call.
	 */
	public static int size = 0;
	
	@Override
	public List<Map<String, String>> getDataChooserResult(int startItem, 
			int limit, String mSortProperty, String mSortDirection, Map<String, String> mCriteria, 
			Map<String, String> mCustomKeys) 
	{
		log.trace("************************* getDataChooserResult() ********************");
		
		List<Map<String, String>> results = new ArrayList<Map<String, String>>();
		
		try {
			String filter = mCriteria.get("GetDataChooserContentServlet_parameter_query");
			String companySymbol = mCriteria.get("symbol_spolki");
			
			// If the table or any listed column is missing, results stays empty, and the page cut
			// below is empty too.
			if(ClientUtils.checkIfVTableAndVColumnsExists(PAYMENT_WAYS_VTABLE, VCOLUMNS)) {
				//table exists
				
				//filtrowanie symbol_spolki (wymóg) oraz symbol_platnosci
				Map<String, String> conditions = new HashMap<String, String>();
				conditions.put("symbol_spolki", companySymbol);
				// Only records whose symbol_spolki equals the criteria value are fetched.
				List<Record> records = VRecord.getRecordsWhere(PAYMENT_WAYS_VTABLE, conditions);
				
				results = ClientUtils.mapVTableRecordsToDataChooserResults(records, VCOLUMNS, VCOLUMNS, filter, new String[] {VCOLUMNS[1]});
			}
			else {
				//table does not exist
				log.debug("Brak tabeli: "+PAYMENT_WAYS_VTABLE+" lub jednej z kolumn "+Arrays.asList(VCOLUMNS).toString()+".");
			}
			
			
			//stronicowanie wyników
			size = results.size();
			// Example: startItem 10, limit 20 and 15 rows give toIndex 30. That is clamped to 15,
			// so rows 10 to 14 are returned.
			int toIndex = startItem + limit;
			if(toIndex>=results.size()) {
				toIndex = results.size();
			}
			// subList returns a view of the full list; a startItem beyond the size gives an empty page.
			results = results.subList(Math.min(startItem, toIndex), toIndex);
			
			
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		
		return results;
	}

	@Override
	public int getDataChooserResultSize(Map<String, String> mCriteria, 
			Map<String, String> mCustomKeys) 
	{
		// With startItem 0 and Integer.MAX_VALUE, toIndex clamps to the full size, so the count
		// covers every matching row at the cost of a second lookup.
		return getDataChooserResult(0, Integer.MAX_VALUE, null, null, mCriteria, mCustomKeys).size();
	}
	
}
