package com.talrarex.util.extension.procesfaktur.datachoosers;

import com.talrarex.util.extension.ClientQueryParam;
import com.talrarex.util.extension.ClientUtils;
import com.talrarex.util.form.datachooser.DataChooser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Data chooser for kod_d that reads rows through the "PF - Kod D" client query; kod_a and kod_c
 * are only taken from the query result when the company symbol is 02.
 */
public class CodeD implements DataChooser {

	public static Logger log = Logger.getLogger(SupplierNip.class);
	/**
	 * Kept per thread, so it is shared by every instance; getDataChooserResultSize reports the count
	 * from the most recent fetch in the caller's thread.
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
			String kod_a = mCriteria.get("kod_a");
			String kod_c = mCriteria.get("kod_c");
			String typePreliminarny = mCriteria.get("typ_preliminarza");
			// A null symbol_spolki throws here; the catch below then returns an empty list and
			// size stays 0.
			if (companySymbol.equalsIgnoreCase("02")) {
				// For company 02 the preliminary type becomes a prefix pattern, so "AB" matches
				// "AB%"; every other company gets "%", which matches any type.
				typePreliminarny = typePreliminarny + "%";
			} else {
				typePreliminarny = "%";
			}
			List<ClientQueryParam> params = new ArrayList<ClientQueryParam>();
			params.add(new ClientQueryParam("symbol_spolki", companySymbol));
			params.add(new ClientQueryParam("typ_preliminarza",
					typePreliminarny));
			List<String> mappingArray = new ArrayList<String>();
			mappingArray.add("kod_d");
			mappingArray.add("kod_a");
			mappingArray.add("kod_c");
			mappingArray.add("opis");
			resultList = ClientUtils.getIfsQueryDCResults("PF - Kod D", query,
					startItem, limit, params, mappingArray);
			// nie zmieniamy kodu a i c dla spolek innych niz 02
			if (!companySymbol.equalsIgnoreCase("02")) {
				// Rows for other companies carry the kod_a and kod_c sent in the criteria, so
				// picking a kod_d leaves those two fields unchanged.
				for (Map<String, String> returnItem : resultList) {
					returnItem.put("kod_a", kod_a);
					returnItem.put("kod_c", kod_c);
				}
			}
			// zapytanie zwraca size w pierwszym elemencie listy
			// usuwamy go z wynikow
			if (resultList != null && resultList.size() > 0) {
				// The first row carries the total row count under "count"; a missing or
				// non-numeric value throws and the rows are still returned.
				size.set(Integer.valueOf(resultList.get(0).get("count")));
				resultList.get(0).remove("count");
			} else {
				size.set(0);
			}
		} catch (Exception e) {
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
