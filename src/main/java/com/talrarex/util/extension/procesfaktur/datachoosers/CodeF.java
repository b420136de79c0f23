package com.talrarex.util.extension.procesfaktur.datachoosers;

import com.talrarex.util.extension.ClientQueryParam;
import com.talrarex.util.extension.ClientUtils;
import com.talrarex.util.form.datachooser.DataChooser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Data chooser for kod_f; each row also carries typ_preliminarza, which the kod_d chooser filters
 * on for company 02.
 */
public class CodeF implements DataChooser {
	public static Logger log = Logger.getLogger(SupplierNip.class);
	/**
	 * Kept per thread, so each request reads its own count; it holds the count from the thread's last
	 * fetch, 0 when that fetch fails.
	 */
	public static final ThreadLocal<Integer> size = ThreadLocal.withInitial(() -> 0);

	@Override
	public List<Map<String, String>> getDataChooserResult(int startItem,
			int limit, String orderProperty, String order,
			Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		log.trace("************************* getDataChooserResult() ********************");
		List<Map<String, String>> resultList = new ArrayList<Map<String, String>>();
		size.set(0);
		try {
			String query = mCriteria
					.get("GetDataChooserContentServlet_parameter_query");
			String companySymbol = mCriteria.get("symbol_spolki");
			List<ClientQueryParam> params = new ArrayList<ClientQueryParam>();
			params.add(new ClientQueryParam("symbol_spolki", companySymbol));
			List<String> mappingArray = new ArrayList<String>();
			mappingArray.add("kod_f");
			mappingArray.add("opis");
			mappingArray.add("typ_preliminarza");
			resultList = ClientUtils.getIfsQueryDCResults("PF - Kod F", query,
					startItem, limit, params, mappingArray);

			// zapytanie zwraca size w pierwszym elemencie listy
			// usuwamy go z wynikow
			if (resultList != null && resultList.size() > 0) {
				// The total comes from "count" in the first row, which is then removed so it is
				// not shown as a column; with an empty result size is set to 0.
				size.set(Integer.valueOf(resultList.get(0).get("count")));
				resultList.get(0).remove("count");
			} else {
				size.set(0);
			}
		} catch (Exception e) {
			// Any failure is logged and whatever list exists at that point is returned instead of
			// rethrowing.
			log.error(e.getMessage(), e);
		}
		return resultList;
	}

	@Override
	public int getDataChooserResultSize(Map<String, String> mCriteria,
			Map<String, String> mCustomKeys) {
		return size.get();
	}

}
