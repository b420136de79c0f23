/*
 * Data chooser that lists earlier purchase requisition processes of the same requestor and company
 * code whose number contains the typed text, leaving out the current process. It builds index
 * filters, asks the process finder for matching processes, copies selected index values into
 * string rows, sorts them and returns one page. getDataChooserResultSize reruns the whole search
 * to count rows. The static size field holds the last full count and is shared by all callers.
 */
package com.valdador.client.util.extension.purchaserequestion.datachoosers;

import com.valdador.client.util.extension.Tools;
import com.valdador.pwfl.search.FilterOperator;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.workflow.process.ProcessFinder;
import com.valdador.pwfl.workflow.process.search.IndexFilter;
import com.valdador.pwfl.workflow.process.search.SimpleIndexFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ArchivalPrProcess {
	public static Logger log = Logger.getLogger(ArchivalPrProcess.class);

	public static int size = 0;
	/**
	 * 
	 * @param startItem	startIndex
	 * @param limit	limit
	 * @param orderProperty kolumna do sortowania
	 * @param order	kierunek sortowania
	 * @param criteria	mapa z parametrami
	 * @param customKeys mapa zdefiniowanych własnych kluczy
	 * @return lista wierszy w formacie Map[kolumna,wartość]
	 */
	public List<Map<String, String>> getDataChooserResult(int startItem, int limit, String orderProperty, String order, Map<String, String> criteria,Map<String, String> customKeys) {
		log.trace("************************* getDataChooserResult() ********************");
		List<Map<String, String>> results = new ArrayList<Map<String, String>>();	    		

		//Pobranie wartości z mapy przekazanej przez wysoływacza.
		String filter = criteria.get("GetDataChooserContentServlet_parameter_query").toUpperCase();
		String companyCode = criteria.get("company_code");
		String requestorLogin = criteria.get("requestor_login");
		String processid = criteria.get("processId");
		String userLanguage = criteria.get("userLanguage");
		
		// Find process
		ProcessFinder pf = FinderFactory.getProcessFinder();
		
		// Index filters
		List<IndexFilter> indexFilters = new ArrayList<IndexFilter>();
		indexFilters.add(new SimpleIndexFilter("company_code", companyCode, FilterOperator.EQ));
		indexFilters.add(new SimpleIndexFilter("requestor_login", requestorLogin, FilterOperator.EQ));
		// NOTEQ keeps the process the chooser is opened from out of its own list.
		indexFilters.add(new SimpleIndexFilter("processId", processid, FilterOperator.NOTEQ));
		indexFilters.add(new SimpleIndexFilter("purchase_requsition_no", "%"+filter+"%", FilterOperator.LIKE));

		// Find PR
		List<com.valdador.pwfl.workflow.process.Process> processes = pf.findByIndexes("purchase_re", indexFilters);
		
		for (com.valdador.pwfl.workflow.process.Process process : processes) {
			Map<String,String> oneRow = new HashMap<>();
			oneRow.put("purchase_requsition_no", (String) process.getIndexValue("purchase_requsition_no"));
			oneRow.put("purchase_requisition_na", (String) process.getIndexValue("purchase_requisition_na"));
			oneRow.put("purchase_requisition_ca", (String) process.getIndexValue("purchase_requisition_ca"));
			// Uses toString rather than a cast, so a non-String index value is turned into text.
			oneRow.put("total_net_value", process.getIndexValue("total_net_value").toString());
			oneRow.put("supplier_name", (String) process.getIndexValue("supplier_name"));
			oneRow.put("supplier_no", (String) process.getIndexValue("supplier_no"));			
			oneRow.put("purchase_requistion_dat", (String) process.getIndexValue("purchase_requistion_dat"));
			oneRow.put("pr_type", (String) process.getIndexValue("pr_type"));
			oneRow.put("processid", process.getProcessId());
			results.add(oneRow);
		}
		// Rows are passed to Tools.sortMapping on the requisition number with DESC before paging,
		// so the page window is cut from the sorted list.
		results = Tools.sortMapping(results, "purchase_requsition_no", "DESC");
		
		size = results.size();
		
		// Zwrócenie odpowiedniej strony zwróconego wyniku
		int end = (startItem + limit);
		// end is clamped to the row count. For example, startItem 20 with limit 10 over 25 rows
		// returns rows 20 to 24.
		if(end > results.size()) end = results.size();
		return results.subList(startItem, end);
	}

	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		// Runs the full search with no paging: 0 plus Integer.MAX_VALUE does not overflow and is
		// clamped to the row count, so the returned page holds every row.
		return getDataChooserResult(0, Integer.MAX_VALUE, null, null, mCriteria, mCustomKeys).size();
	}
}
