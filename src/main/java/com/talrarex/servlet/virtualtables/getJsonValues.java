package com.talrarex.servlet.virtualtables;

import com.talrarex.util.virtualtables.Record;
import com.talrarex.util.virtualtables.VRecord;
import com.talrarex.util.virtualtables.VTManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The rows of a virtual table for the values grid of the virtual-table screens: the data store that
 * getValuesJavaScript builds reads them from here (GET, parameter tableId) under the root "values",
 * each row with its row number as "id" and one field a column. An unknown or empty table id gives
 * no rows.
 */
public class getJsonValues extends HttpServlet {

	private static final long serialVersionUID = 1L;
	public static Logger log = Logger.getLogger(getJsonValues.class);

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.setContentType("application/json;charset=UTF-8");
		String tableId = request.getParameter("tableId");
		PrintWriter out = response.getWriter();
		if (tableId == null) {
			out.println("potrzebny parametr: tableId");
			log.error("próba pobrania wartości tabeli wirtualnej. potrzebny parametr: tableId");
			return;
		}
		JSONArray values = new JSONArray();
		if (!tableId.isEmpty() && VTManager.exists(tableId)) {
			for (Record record : VRecord.getRecords(tableId)) {
				JSONObject row = new JSONObject();
				row.put("id", record.getRow());
				for (Map.Entry<String, Object> cell : record.getValues().entrySet()) {
					row.put(cell.getKey(), cell.getValue() == null ? JSONObject.NULL : cell.getValue());
				}
				values.put(row);
			}
			log.info("wysłano wartości tabeli o id: " + tableId);
		}
		out.println(new JSONObject().put("values", values).toString());
	}
}
