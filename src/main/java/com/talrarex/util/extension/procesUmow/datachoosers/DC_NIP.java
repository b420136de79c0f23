/*
 * Supplies a fixed list of two contractor records, each a map with keys "nip", "kontrahent",
 * "nr_kontrahenta", "regonpesel" and "krs". getDataChooserResult logs a trace line and returns the
 * list that getNIP builds. getDataChooserResultSize returns the static size field, which starts at
 * 0.
 */
package com.talrarex.util.extension.procesUmow.datachoosers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DC_NIP {
	static int size = 0;
	public static Logger log = LoggerFactory.getLogger(DC_NIP.class);

	public ArrayList<HashMap<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty,
			String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys) {

		log.trace("************************* DC NIP *************************");
		String queryKey = mCriteria.get("GetDataChooserContentServlet_parameter_query");
		ArrayList<HashMap<String, String>> results = new ArrayList<HashMap<String, String>>();

		// If getNIP throws, the error is logged and the empty list created above is returned.
		try {
			results = getNIP();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return results;
	}

	/**
	 * Builds new maps and a new list on each call, so a caller that changes the returned list does
	 * not affect later calls.
	 */
	public ArrayList<HashMap<String, String>> getNIP() {

		ArrayList<HashMap<String, String>> nip = new ArrayList<HashMap<String, String>>();

		HashMap<String, String> currentRecord = new HashMap<String, String>();
		currentRecord.put("nip", "NIPTEST1");
		currentRecord.put("kontrahent", "kontrahentTest1");
		currentRecord.put("nr_kontrahenta", "nr_kontrahenta1");
		currentRecord.put("regonpesel", "regonpeselTEST1");
		currentRecord.put("krs", "krsTEST1");

		HashMap<String, String> currentRecord2 = new HashMap<String, String>();
		currentRecord2.put("nip", "NIPTEST2");
		currentRecord2.put("kontrahent", "kontrahentTest2");
		currentRecord2.put("nr_kontrahenta", "nr_kontrahenta2");
		currentRecord2.put("regonpesel", "regonpeselTEST2");
		currentRecord2.put("krs", "krsTEST2");

		// The record order is fixed: the "NIPTEST1" row comes first, then "NIPTEST2".
		nip.add(currentRecord);
		nip.add(currentRecord2);

		return nip;
	}

	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {

		return size;
	}

}
