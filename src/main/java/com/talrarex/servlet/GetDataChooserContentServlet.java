package com.talrarex.servlet;

import com.google.gson.Gson;
import com.talrarex.util.classLoader.PlusClassLoader;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.log4j.Logger;

/**
 * The rows of a data chooser class (className) for a task form: its getDataChooserResult and
 * getDataChooserResultSize are called by reflection as ForceValidator calls them, with paging (start,
 * limit), sort (sortBy, sortDir), the typed text (query) as GetDataChooserContentServlet_parameter_query
 * and the other request parameters as criteria. Answers {"results":[…],"total":n}, or {"error":…} when
 * the class can't be called.
 */
public class GetDataChooserContentServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(GetDataChooserContentServlet.class);
	private static final String QUERY = "GetDataChooserContentServlet_parameter_query";
	private static final List<String> OWN_PARAMETERS = Arrays.asList("className", "start", "limit", "sortBy", "sortDir", "query");

	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doPost(req, resp);
	}

	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String className = req.getParameter("className");
		Map<String, String> criteria = new HashMap<String, String>();
		for (String name : req.getParameterMap().keySet()) {
			if (!OWN_PARAMETERS.contains(name)) {
				criteria.put(name, req.getParameter(name));
			}
		}
		criteria.put(QUERY, StringUtils.defaultString(req.getParameter("query")));
		Map<String, String> customKeys = new HashMap<String, String>();
		Map<String, Object> data = new HashMap<String, Object>();
		try {
			PlusClassLoader loader = new PlusClassLoader();
			int start = NumberUtils.toInt(req.getParameter("start"), 0);
			// without a limit, every row from start on: the choosers add the limit to start
			data.put("results", loader.executeClassMethod(className, "getDataChooserResult",
					new Object[] { start, NumberUtils.toInt(req.getParameter("limit"), Integer.MAX_VALUE - Math.max(start, 0)),
							StringUtils.defaultString(req.getParameter("sortBy")),
							StringUtils.defaultString(req.getParameter("sortDir")), criteria, customKeys },
					new Class[] { Integer.TYPE, Integer.TYPE, String.class, String.class, Map.class, Map.class }));
			// after the rows: most choosers count while they fetch them
			data.put("total", loader.executeClassMethod(className, "getDataChooserResultSize",
					new Object[] { criteria, customKeys }, new Class[] { Map.class, Map.class }));
		} catch (Exception e) {
			log.error("Data chooser " + className + ": " + e.getMessage(), e);
			data.clear();
			data.put("error", StringUtils.defaultString(e.getMessage(), e.toString()));
		}
		resp.setContentType("application/json;charset=UTF-8");
		resp.getWriter().print(new Gson().toJson(data));
	}
}
