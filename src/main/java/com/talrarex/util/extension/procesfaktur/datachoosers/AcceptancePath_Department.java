/*
 * Data chooser that lists acceptance paths from a per-company virtual table, filters them by the
 * query text, pages them in memory and adds real names for the substantive person's login.
 * getDataChooserResult stores the total before paging in the static size field, and
 * getDataChooserResultSize returns it. The size must therefore be read after the result call. Any
 * failure is logged, and the rows built so far are returned, which is an empty list if the failure
 * came before mapping.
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

public class AcceptancePath_Department implements DataChooser {
	public static Logger log = Logger.getLogger(SupplierNip.class);
	/**
	 * The placeholder is replaced with the company symbol, so company "ABC" gives
	 * "pf_sciezki_akceptacji_ABC".
	 */
	public static final String ACCEPTANCE_PATH_VTABLE = "pf_sciezki_akceptacji_<symbol_spolki>";
	/**
	 * The same array is passed as both the result keys and the source columns, so each row uses
	 * the column names as its keys.
	 */
	public static final String[] VCOLUMNS = { "sciezka_akceptacjidzial", "rejestrujacy", "dyspozytor", "osoba_merytoryczna_login", "akceptujacy_1_stopnia", "akceptujacy_2_stopnia", "akceptujacy_3_stopnia", "akceptujacy_podatkowo", "akceptujacy_do_ksiegowania" };
	public static int size = 0;
	
	@Override
	public List<Map<String, String>> getDataChooserResult(int startItem, int limit, String orderProperty, String order,
			Map<String, String> criteria, Map<String, String> customKeys) {
		log.trace("************************* getDataChooserResult() ********************");
		List<Map<String, String>> results = new ArrayList<Map<String, String>>();
		
		// This is reset before the try, so a failure such as a null symbol_spolki (String.replace
		// then throws) leaves the size at 0.
		size = 0;
		try {
			String filter = criteria.get("GetDataChooserContentServlet_parameter_query");
			String companySymbol = criteria.get("symbol_spolki");
			String vTable = ACCEPTANCE_PATH_VTABLE.replace("<symbol_spolki>", companySymbol);
			
			if (ClientUtils.checkIfVTableAndVColumnsExists(vTable, VCOLUMNS)) {
				List<Record> records = VRecord.getRecords(vTable);
				results = ClientUtils.mapVTableRecordsToDataChooserResults(records, VCOLUMNS, VCOLUMNS, filter, new String[]{ VCOLUMNS[0] });
			}
			else {
				log.debug("Brak tabeli: " + vTable + " lub jednej z kolumn " + Arrays.asList(VCOLUMNS).toString() + ".");
			}
			
			// The total is taken before subList, so it counts every filtered row and not just the
			// page.
			size = results.size();
			
			int endItem = startItem + limit;
			// endItem is capped at the list size. A startItem greater than the size is capped
			// to endItem, which yields an empty result. For example, with size 25, start 20 and
			// limit 10, rows 20 to 24 are returned.
			if (endItem >= results.size()) {
				endItem = results.size();
			}
			if (startItem > endItem) {
				startItem = endItem;
			}
			
			results = results.subList(startItem, endItem);
			
			// This maps the login column to the column meant for the real name. It is applied only
			// to the rows on the returned page.
			Map<String, String> loginRealNameColumns = new HashMap<String, String>();
			loginRealNameColumns.put("osoba_merytoryczna_login", "osoba_merytoryczna");
			ClientUtils.addRealNamesToDCResults(results, loginRealNameColumns);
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
}
