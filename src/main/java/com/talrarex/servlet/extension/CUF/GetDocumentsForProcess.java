/*
 * Returns, as JSON, the list of documents that ArchiveServices reports for a given workflow
 * process and activity. doPost fills a JsonMessage with the list and status 0, or with the
 * exception text and status -1, then serializes it with Gson; doGet delegates to it.
 */
package com.talrarex.servlet.extension.CUF;

import com.google.gson.Gson;
import com.talrarex.CUF.util.extension.ArchiveServices;
import com.talrarex.CUF.util.extension.JsonMessage;
import com.talrarex.CUF.util.objects.ExtendedFile;
import com.talrarex.util.Tools;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class GetDocumentsForProcess  extends HttpServlet {

	/***
	 * Logowanie
	 */
    public static Logger log = Logger.getLogger(GetDocumentsForProcess.class);
	
    /**
	 * Identyfikator serializacji obiektu
	 */
	private static final long serialVersionUID = 1L;
	

	/**
	 * Destrukcja hierarchii obiektów
	 */
	public void destroy() {
		super.destroy();
	}

	/**
	 * Metoda odpowiedzialna za obsługę zapytań typu GET
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		doPost(req, resp);
	}

	/**
	 * Metoda obsługująca zapytania POST i przekierowana z doGET()
	 * @param req obiekt zapytania
	 * @param resp obiekt odpowiedzi
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		JsonMessage msg = new JsonMessage();
		try {
			String processId = req.getParameter("processId");
			String activityId = req.getParameter("activityId");
			// Missing ids throw IllegalArgumentException, which the catch below turns into a
			// status -1 reply carrying this message. The client gets JSON rather than an HTTP
			// error status.
			if (Tools.isNullOrEmpty(processId)) {
				throw new IllegalArgumentException("Nie podano processId");
			}
			if (Tools.isNullOrEmpty(activityId)) {
				throw new IllegalArgumentException("Nie podano activityId");
			}
			
			ArchiveServices as = new ArchiveServices();
			List<ExtendedFile> files = as.getDocumentsFromProcess(processId, activityId);
			
			msg.setData(files);
			msg.setStatus(0);
		} catch (Exception e) {
			msg.setErrorMsg(e.getMessage());
			msg.setStatus(-1);
			log.error(e, e);
		}
		// Serialization sits outside the first try, so error replies are written the same way as
		// successful ones; if it fails, only a log entry is made.
		Gson gson = new Gson();
		try {
			String jsonMsg = gson.toJson(msg);
			log.debug(jsonMsg);
			resp.setContentType("application/json; charset=UTF-8");
			resp.getWriter().print(jsonMsg);
		} catch (Exception e) {
			log.error("B\u0142\u0105d podczas parsowania do JSON", e);
		}
	}
	
}
