/*
 * Lists PK types from a virtual table. It selects records whose symbol_spolki, rodzaj_faktury and
 * typ_faktury equal the values given in mCriteria. It passes them, with the typed filter text, to
 * ClientUtils for mapping, using typ_pk as the filter column, and returns one page. The list is
 * empty when the table or a column is missing or when any step throws. getDataChooserResultSize
 * repeats the whole lookup without a page limit and counts the result.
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
 * Implementacja: Typ PK
 * 
 * Lista dostępnych typów PK.
 * 
 * Data chooser de pobierający dane z tabeli wirtualnej pf_typ_pk
 */
public class PkType implements DataChooser{
	
	public static Logger log = Logger.getLogger(SupplierNip.class);

	public static final String PK_TYPE_VTABLE = "pf_typ_pk";
	/**
	 * Index 3, typ_pk, is the filter column passed below; reordering the array changes which
	 * column the typed text is matched against.
	 */
	public static final String[] VCOLUMNS = {"symbol_spolki", "rodzaj_faktury", "typ_faktury", "typ_pk"};
	
	/**
	 * Static and shared by all instances; it holds the unpaged row count of the latest call.
	 */
	public static int size = 0;
	
	@Override
	public List<Map<String, String>> getDataChooserResult(int startItem, 
			int limit, String mSortProperty, String mSortDirection, Map<String, String> mCriteria, 
			Map<String, String> mCustomKeys) 
	{
		log.trace("************************* getDataChooserResult() ********************");
		
		List<Map<String, String>> results = new ArrayList<Map<String, String>>();
		
		// Cleared before the try so that a failure leaves 0 rather than the previous total.
		size = 0;
		try {
			String filter = mCriteria.get("GetDataChooserContentServlet_parameter_query");
			String companySymbol = mCriteria.get("symbol_spolki");
			String invoiceKind = mCriteria.get("rodzaj_faktury");
			String invoiceType = mCriteria.get("typ_faktury");
			
			if(ClientUtils.checkIfVTableAndVColumnsExists(PK_TYPE_VTABLE, VCOLUMNS)) {
				//table exists
				
				//filtrowanie symbol_spolki (wymóg), rodzaj_faktury oraz typ_faktury
				Map<String, String> conditions = new HashMap<String, String>();
				// All three values are match conditions together; a key absent from mCriteria puts
				// null into the condition map.
				conditions.put("symbol_spolki", companySymbol);
				conditions.put("rodzaj_faktury", invoiceKind);
				conditions.put("typ_faktury", invoiceType);
				List<Record> records = VRecord.getRecordsWhere(PK_TYPE_VTABLE, conditions);
				
				results = ClientUtils.mapVTableRecordsToDataChooserResults(records, VCOLUMNS, VCOLUMNS, filter, new String[] {VCOLUMNS[3]});
			}
			else {
				//table does not exist
				log.debug("Brak tabeli: "+PK_TYPE_VTABLE+" lub jednej z kolumn "+Arrays.asList(VCOLUMNS).toString()+".");
			}

			//stronicowanie wyników
			size = results.size();
			// Example: startItem 0, limit 10 and 4 rows give toIndex 10, clamped to 4, so all four
			// rows are returned.
			int toIndex = startItem + limit;
			if(toIndex>=results.size()) {
				toIndex = results.size();
			}
			// A startItem past the end gives an empty page.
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
		// Does not read size; it recounts with a full, unpaged call, so the result is current even
		// without a prior page request.
		return getDataChooserResult(0, Integer.MAX_VALUE, null, null, mCriteria, mCustomKeys).size();
	}
	
}
