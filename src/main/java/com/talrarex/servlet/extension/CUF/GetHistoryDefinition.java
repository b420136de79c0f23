/*
 * Describes a history grid: the HistoryGrid subclass named by the className parameter is
 * instantiated, and Jackson serializes that instance into the response, so its getters define the
 * JSON. Errors are logged and answered with HTTP 400 while the response is still uncommitted.
 */
package com.talrarex.servlet.extension.CUF;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.CUF.util.extension.historyTree.HistoryGrid;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class GetHistoryDefinition extends HttpServlet {

	private static Logger log = Logger.getLogger(GetHistoryDefinition.class);

	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		doPost(req, resp);
	}

	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		String className = req.getParameter("className");
		try {

			// Only subclasses of HistoryGrid may be instantiated
			Class<? extends HistoryGrid> clazz = Class.forName(className).asSubclass(HistoryGrid.class);
			HistoryGrid td = clazz.newInstance();

			ObjectMapper om = new ObjectMapper();

			String json = om.writeValueAsString(td);
			log.debug(json);
			// No content type is set here, unlike in GetHistoryData.
			resp.getWriter().print(json);
		} catch (Exception e) {
			log.error(e, e);
			if (!resp.isCommitted()) {
				resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
			}
		}

	}
}
