/*
 * Returns one task's details as JSON. The request's className names a TaskDetails implementation,
 * which is created by reflection and given the request parameters. The map it returns is written
 * to the response with Jackson, with dates formatted by DBManagement.CONST_DATEFORMAT.
 */
package com.talrarex.servlet.extension.CUF;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.CUF.util.extension.historyTree.TaskDetails;
import com.talrarex.CUF.util.extension.historyTree.TreeData;
import com.talrarex.database.DBManagement;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class GetTaskDetails extends HttpServlet {

	private static Logger log = Logger.getLogger(GetTaskDetails.class);

	@SuppressWarnings("unchecked")
	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doPost(req, resp);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Keeps only the first value of each parameter, so a query such as a=1&a=2 passes a→"1" to
		// getDetails.
		Map<String, String[]> map = req.getParameterMap();
		Map<String, Object> params = new HashMap<String, Object>();
		for (String key : map.keySet()) {
			params.put(key, map.get(key)[0]);
		}
		String className = req.getParameter("className");
		try {
			// The class is loaded without running its static initialisers. asSubclass rejects any
			// class that is not a TaskDetails, and newInstance needs a public no-argument
			// constructor. Any failure here, including a missing className, falls through to the
			// catch block and becomes a 500.
			Class<? extends TaskDetails> clazz = Class.forName(className, false, GetTaskDetails.class.getClassLoader())
					.asSubclass(TaskDetails.class);
			TaskDetails td = clazz.newInstance();
			Map<String, Object> result = td.getDetails(params);
			ObjectMapper om = new ObjectMapper();
			// Jackson writes Date values in the result using this pattern rather than as epoch
			// numbers.
			DateFormat df = new SimpleDateFormat(DBManagement.CONST_DATEFORMAT);
			om.setDateFormat(df);
			String json = om.writeValueAsString(result);
			log.debug(json);
			resp.setContentType("application/json");
			resp.getWriter().print(json);
		} catch (Exception e) {
			log.error(e, e);
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	private List<Map<String, Object>> read(List<TreeData> treeData, Map<String, TreeData> dataMap) {
		List<Map<String, Object>> result = new ArrayList<Map<String,Object>>();
		for (TreeData td : treeData) {
			td.getData().put("leaf", true);
			if (StringUtils.isNotBlank(td.getParentId())) {
				TreeData parent = dataMap.get(td.getParentId());
				Map<String, Object> parentData = parent.getData();
				if (parentData.containsKey("children")) {
					@SuppressWarnings("unchecked")
					List<Map<String, Object>> childs = (List<Map<String, Object>>)parentData.get("children");
					childs.add(td.getData());
				} else {
					List<Map<String, Object>> childs = new ArrayList<Map<String,Object>>();
					childs.add(td.getData());
					parentData.put("children", childs);
				}
			} else {
				result.add(td.getData());
			}
		}
		for (Map<String, Object> map : result) {
			if (map.containsKey("children")) {
				map.put("leaf", false);
			}
		}
		return result;
	}

	private Map<String, TreeData> convert(List<TreeData> treeData) {
		Map<String, TreeData> map = new HashMap<String, TreeData>();
		for (TreeData td : treeData) {
			map.put(td.getId(), td);
		}
		return map;
	}
}
