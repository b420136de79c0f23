/*
 * Offers divergence bases for a data chooser from the virtual table pf_podstawy_rozbieznosci,
 * limited to records whose symbol_spolki equals the one in the criteria. ClientUtils turns the
 * records into rows, given the query text and the podstawa_rozbieznosci column, and the rows are
 * then cut to one page. When the table or either column is absent, only a debug message is logged
 * and the result is empty.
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

public class DivergenceBasis implements DataChooser {
	public static Logger log = Logger.getLogger(SupplierNip.class);
	public static final String DIVERGENCE_BASIS_VTABLE = "pf_podstawy_rozbieznosci";
	public static final String[] VCOLUMNS = { "symbol_spolki", "podstawa_rozbieznosci" };
	public static int size = 0;

	@SuppressWarnings("unchecked")
	@Override
	public List<Map<String, String>> getDataChooserResult(int startItem,
			int limit, String orderProperty, String order,
			Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		log.trace("************************* getDataChooserResult() ********************");
		List<Map<String, String>> resultList = new ArrayList<Map<String, String>>();
		try {
			String query = mCriteria
					.get("GetDataChooserContentServlet_parameter_query");
			String companySymbol = mCriteria.get("symbol_spolki");

			if (ClientUtils.checkIfVTableAndVColumnsExists(DIVERGENCE_BASIS_VTABLE, VCOLUMNS)) {
				Map<String, String> pathMap = new HashMap<String, String>();
				pathMap.put("symbol_spolki", companySymbol);
				List<Record> records = VRecord.getRecordsWhere(DIVERGENCE_BASIS_VTABLE, pathMap);
				resultList = ClientUtils.mapVTableRecordsToDataChooserResults(records, VCOLUMNS,
						VCOLUMNS, query, new String[] { VCOLUMNS[1] });
			} else {
				log.debug("Brak tabeli: " + DIVERGENCE_BASIS_VTABLE
						+ " lub jednej z kolumn " + Arrays.asList(VCOLUMNS).toString() + ".");
			}
			// size keeps the unpaged count, but getDataChooserResultSize counts again rather than
			// reading it.
			size = resultList.size();
			// Example: with 3 rows, startItem 2 and limit 10 give an end of 12, which is clipped
			// to 3, so one row is returned; startItem 4 gives an empty page.
			int endPagination = startItem + limit;
			if (endPagination >= resultList.size()) {
				endPagination = resultList.size();
			}
			// A startItem past the end gives an empty page.
			resultList = resultList.subList(Math.min(startItem, endPagination), endPagination);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return resultList;
	}

	@Override
	public int getDataChooserResultSize(Map<String, String> mCriteria,
			Map<String, String> mCustomKeys) {
		// Fetching from 0 with Integer.MAX_VALUE rows returns every match, so the total is counted
		// without paging.
		return getDataChooserResult(0, Integer.MAX_VALUE, null, null, mCriteria, mCustomKeys).size();
	}

}
