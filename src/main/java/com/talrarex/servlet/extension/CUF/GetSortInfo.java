/*
 * Loads the stored sort settings for one table of a workflow activity and the logged-in user, and
 * returns them in a Gson-serialized JsonMessage. The user comes from the session attribute
 * "username" and the other keys from request parameters. SortInfoService, backed by a
 * SortInfoDaoImpl, performs the lookup.
 */
package com.talrarex.servlet.extension.CUF;

import com.google.gson.Gson;
import com.talrarex.CUF.database.sortInfo.SortInfo;
import com.talrarex.CUF.database.sortInfo.SortInfoDaoImpl;
import com.talrarex.CUF.database.sortInfo.SortInfoService;
import com.talrarex.CUF.util.extension.JsonMessage;
import com.talrarex.util.Tools;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class GetSortInfo extends HttpServlet {

	/***
	 * Logowanie
	 */
	public static Logger log = Logger.getLogger(GetSortInfo.class);

	/**
	 * Identyfikator serializacji obiektu
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Destrukcja hierarchii obiektów
	 */
	@Override
	public void destroy() {
		super.destroy();
	}

	/**
	 * Metoda odpowiedzialna za obsługę zapytań typu GET
	 */
	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doPost(req, resp);
	}

	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		log.trace("************************* GetSortInfo ****************************");
		String activityId = req.getParameter("activityId");
		String processId = req.getParameter("processId");
		String tableId = req.getParameter("tableId");
		// getSession() creates a session when none exists, so a request without one gets a null
		// userId rather than an error here.
		String userId = (String) req.getSession().getAttribute("username");

		log.trace("activityId: " + activityId);
		log.trace("porcessId: " + processId);
		log.trace("tableId: " + tableId);
		log.trace("userId: " + userId);

		SortInfoService sis = new SortInfoService(new SortInfoDaoImpl());
		SortInfo si = null;
		JsonMessage msg = new JsonMessage();
		try {
			// The parameters are not checked here, so a missing one reaches the service as null.
			si = sis.get(activityId, processId, tableId, userId);
			msg.setStatus(0);
			msg.setData(si);
		} catch (Exception e) {
			log.error(e, e);
			msg.setStatus(-1);
			// The error text tells a missing session user apart from any other failure, and data
			// carries the raw exception message instead of the settings.
			if (Tools.isNullOrEmpty(userId)) {
				msg.setErrorMsg("U\u017cytkownik nie jest zalogowany.");
			} else {
				msg.setErrorMsg("Wyst\u0105pi\u0142 nieznany b\u0142\u0105d podczas wczytywania konfiguracji.");
			}
			msg.setData(e.getMessage());
		}
		Gson gson = new Gson();
		PrintWriter pw = resp.getWriter();
		pw.print(gson.toJson(msg));

	}
}
