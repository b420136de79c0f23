/*
 * Data chooser that lists MPK entries from a per-company virtual table. Only rows are kept whose
 * kierownik_mpk equals the current task user and whose dzial equals the chosen acceptance-path
 * department. Rows are mapped and filtered by the query text, and the static size field records
 * the count before in-memory paging. The kierownik_mpk column is exposed as wlasciciel_mpk_login,
 * and a real name is added for the rows on the page.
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

public class CodeB implements DataChooser {
	public static Logger log = Logger.getLogger(SupplierNip.class);
	public static final String MPK_VTABLE = "pf_tabela_uprawnien_do_mpk_<symbol_spolki>";
	/**
	 * VCOLUMNS and DC_MAPPINGS line up by index, so kierownik_mpk in the table corresponds to
	 * wlasciciel_mpk_login in the results.
	 */
	public static final String[] VCOLUMNS = { "dzial", "mpk", "nazwa_mpk", "kierownik_mpk" };
	public static final String[] DC_MAPPINGS = { "dzial", "mpk", "nazwa_mpk", "wlasciciel_mpk_login" };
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
			String currentUser = criteria.get("sTaskUserName");
			String acceptancePath_Department = criteria.get("sciezka_akceptacjidzial");
			String vTable = MPK_VTABLE.replace("<symbol_spolki>", companySymbol);
			
			if (ClientUtils.checkIfVTableAndVColumnsExists(vTable, VCOLUMNS)) {
				Map<String, String> conditions = new HashMap<String, String>();
				// Both conditions are applied to the table query.
				conditions.put("kierownik_mpk", currentUser);
				conditions.put("dzial", acceptancePath_Department);
				
				List<Record> records = VRecord.getRecordsWhere(vTable, conditions);
				// The final argument names mpk and nazwa_mpk as the columns passed for the query
				// text.
				results = ClientUtils.mapVTableRecordsToDataChooserResults(records, DC_MAPPINGS, VCOLUMNS, filter, new String[]{ VCOLUMNS[1], VCOLUMNS[2] });
			}
			else {
				log.debug("Brak tabeli: " + vTable + " lub jednej z kolumn " + Arrays.asList(VCOLUMNS).toString() + ".");
			}
			
			// The total is recorded before paging. A startItem beyond the list gives an empty page.
			size = results.size();
			
			int endItem = startItem + limit;
			if (endItem >= results.size()) {
				endItem = results.size();
			}
			
			// Example: with 5 rows, startItem 8 and limit 10, endItem is capped to 5 and
			// subList(5, 5) gives an empty page instead of throwing.
			results = results.subList(Math.min(startItem, endItem), endItem);
			
			Map<String, String> loginRealNameColumns = new HashMap<String, String>();
			// Only the paged rows get a real name derived from the owner login.
			loginRealNameColumns.put("wlasciciel_mpk_login", "wlasciciel_mpk");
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
