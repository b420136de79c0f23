/*
 * Serializes a freshly created TaskTree, chosen by the className request parameter, to JSON
 * through its bean properties. The client gets the tree's definition without any of its data.
 */
package com.talrarex.servlet.extension.CUF;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.CUF.util.extension.historyTree.TaskTree;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class GetTreeDefinition extends HttpServlet {
	
	private static Logger log = Logger.getLogger(GetTreeDefinition.class);
	
	@SuppressWarnings("unchecked")
	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doPost(req, resp);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String className = req.getParameter("className");
		try {
			// A class that is not a TaskTree, or that has no public no-argument constructor,
			// throws into the catch block. That block sends a 500 only if nothing has been written
			// yet.
			Class<? extends TaskTree> clazz = Class.forName(className, false, GetTreeDefinition.class.getClassLoader())
					.asSubclass(TaskTree.class);
			TaskTree td = clazz.newInstance();
			ObjectMapper om = new ObjectMapper();
			// The output is whatever Jackson finds on the instance's getters. A new field on a
			// TaskTree class shows up here only if it has a getter.
			String json = om.writeValueAsString(td);
			log.debug(json);
			resp.getWriter().print(json);
		} catch (Exception e) {
			log.error(e, e);
			if (!resp.isCommitted()) resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
}
