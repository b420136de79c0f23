/*
 * Serves paged, sorted and filtered results from a DataChooser chosen by the className parameter
 * and resolved through DCUtils. The read helpers parse the paging and JSON-map parameters
 * leniently. The chooser is then asked for one page and for the total count under the same
 * criteria, and both are returned as JSON of the form {"results": [...], "total": n}. GET and POST
 * behave the same.
 */
package com.talrarex.servlet.extension.CUF;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talrarex.CUF.util.DataChoosers.DCUtils;
import com.talrarex.util.Tools;
import com.talrarex.util.form.datachooser.DataChooser;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class GetDataChooserResults extends HttpServlet {

	public static Logger log = Logger.getLogger(GetDataChooserResults.class);
	
	private static final long serialVersionUID = 1L;
	
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doPost(req, resp);
	}

	/**
	 * Missing or non-numeric input yields 0, so start defaults to the first row.
	 */
	private int readInt(String str) {
		try{
			return Integer.valueOf(str);
		}catch (Exception e) {
			return 0;
		}
	}
	
	/**
	 * A missing or empty limit becomes 9999999, in effect no limit, while a non-numeric one
	 * becomes 0.
	 */
	private int readLimit(String str) {
		try{
			if (Tools.isNullOrEmpty(str)) {
				return 9999999;
			}
			return Integer.valueOf(str);
		}catch (Exception e) {
			return 0;
		}
	}
	
	/**
	 * Parses a JSON object of string pairs; null or empty input gives an empty map rather than
	 * null.
	 */
	private Map<String, String> readMap(String str) {
		Map<String, String> map = new HashMap<String, String>();
		if (Tools.isNullOrEmpty(str)) {
			return map;
		}
				
		Type collectionType = new TypeToken<Map<String, String>>(){}.getType();
		map = gson.fromJson(str, collectionType);
		return map;
	}
	
	private Gson gson;	{
		gson = new Gson();
	}

	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		
		
		String className = req.getParameter("className");
		String sStart = req.getParameter("start");
		String sLimit = req.getParameter("limit");
		String sortBy = req.getParameter("sortBy");
		String sortDir = req.getParameter("sortDir");
		String sCriteria = req.getParameter("criteria");
		String sCustomKeys = req.getParameter("customKeys");
		
		
		int start = readInt(sStart);
		int limit = readLimit(sLimit);
		// These maps are parsed outside the try block, so a JSON parse error here is not turned
		// into the 500 response below.
		Map<String, String> criteria = readMap(sCriteria);
		Map<String, String> customKeys = readMap(sCustomKeys);
		DCUtils utils = new DCUtils();
		
		try {
			DataChooser dc = utils.getDataChooser(className);
			List<Map<String, String>> results = dc.getDataChooserResult(start, limit, sortBy, sortDir, criteria, customKeys);
		    int total = dc.getDataChooserResultSize(criteria, customKeys);
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("results", results);
			data.put("total", total);
			
			String json = gson.toJson(data);
			log.debug("zwaracam wynik: " + json);
			resp.getWriter().print(json);
			
		} catch (Exception e) {
			log.error(e, e);
			// A 500 is sent only while nothing has been committed, since sendError cannot be used
			// after that.
			if (!resp.isCommitted()) {
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}
		
	}
}
