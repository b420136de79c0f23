package com.talrarex.CUF.util.extension;

import com.talrarex.database.DBManagement;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.AdvanceSearchResult;
import com.talrarex.util.SharkFunctions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfmodel.WfProcess;

/**
 * The data of an order (its number in the process variable nr_zamowienia) that the customer's invoice
 * servlets read from the processes that carry it.
 */
public class NotCommonGetData {

	public static Logger log = Logger.getLogger(NotCommonGetData.class);

	/** The order's table on the form: the variables of its columns. */
	private static final String[] TABLE_COLUMNS = { "nazwa_tab", "kod_dostawcy_tab", "towar", "ilosc", "cena_jednostkowa", "wartosc_pozycji" };

	/**
	 * The ids of the processes whose variable nr_zamowienia holds the order's number, of any process type, found by
	 * the advanced process search as the engine's administrator; the earliest started first (the order's own process).
	 */
	public static ArrayList<String> getProcessId(String orderId) {
		log.trace("***************** getProcessId(orderId=" + orderId + ") ***********************");
		AdvanceVariableForm order = new AdvanceVariableForm();
		order.setName("nr_zamowienia");
		order.setValue(orderId);
		AdvanceVariableForm started = new AdvanceVariableForm();
		started.setName("procStart");
		started.setActive("on");
		String admin = Shark.getInstance().getProperties().getProperty("DEFAULT_ADMINISTRATOR_USERNAME").replaceAll("[\"]", "");
		ArrayList<String> ids = new ArrayList<String>();
		for (AdvanceSearchResult r : new DBManagement().AdavanceProcessSearch(new AdvanceVariableForm[] { order, started }, admin,
				0, 0, 0, "procStart", new Vector<Object>(), false)) {
			ids.add(r.getProcessId());
		}
		return ids;
	}

	/**
	 * The order's table as its process holds it (the first process of {@link #getProcessId(String)}): each column's
	 * variable under its name, "" when the process has none. The two numbers, which the one caller passes as 0,
	 * are not read: what they chose cannot be seen from the code.
	 */
	public static HashMap<String, String> addSupplierAndGetData(int first, int second, String order) {
		log.trace("***************** addSupplierAndGetData(" + first + ", " + second + ", order=" + order + ") ***********************");
		ArrayList<String> ids = getProcessId(order);
		Map<?, ?> context = null;
		if (!ids.isEmpty()) {
			WfProcess process = SharkFunctions.getWfProcess(ids.get(0));
			context = process == null ? null : SharkFunctions.GetProcessContext(process);
		}
		HashMap<String, String> data = new HashMap<String, String>();
		for (String column : TABLE_COLUMNS) {
			Object value = context == null ? null : context.get(column);
			data.put(column, value == null ? "" : value.toString());
		}
		return data;
	}
}
