/*
 * Looks up the file ids stored under "DocIds" in a workflow activity's context and returns them as
 * JSON. Each id is swapped for the id FileVersionsAccess reports as newest, or dropped when no
 * file is found. doGet delegates to doPost, which reads the process and activity ids, resolves the
 * ids and always builds the reply in its finally block. Every outcome therefore returns the same
 * {"success", "message"} object, and "message" holds either the comma-separated ids or an error
 * text.
 */
package com.talrarex.servlet.extension.CUF;

import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.CUF.util.extension.SharkClientFunctions;
import com.talrarex.database.files.FileVersionsAccess;
import com.talrarex.database.files.Files;
import com.talrarex.util.Tools;
import com.valdador.pwfl.util.ServiceFactory;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.springframework.orm.hibernate3.HibernateTemplate;

public class GetDocumentsAttachedToProcess  extends HttpServlet {

	/***
	 * Logowanie
	 */
    public static Logger log = Logger.getLogger(GetDocumentsAttachedToProcess.class);
	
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
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// GET and POST are handled the same way, so the ids may come from the query string or from
		// a form body.
		doPost(request, response);
	}

	/**
	 * Metoda obsługująca zapytania POST i przekierowana z doGET()
	 * @param request obiekt zapytania
	 * @param response obiekt odpowiedzi
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		log.trace("************************* GetDocumentsAttachedToProcess Servlet ****************************");
		PrintWriter printWriter = null;
		JSONObject JSONDocIds = null;
		boolean bSuccess = false;				//Flaga oznaczająca sukces lub porażkę
		String answerMessage = "";				//Wiadomość o sukcesie lub błędzie
		String docIds = "";						//Lista identyfikatorów plików oddzielonych przecinkiem
		String newDocIds = "";					//Lista identyfikatorów plików oddzielonych przecinkiem
		FileVersionsAccess fva = null;
		HibernateTemplate ht = null;
		Map<String,Object> activityContextMap = null;
		 
		try {
			String sProcessId = request.getParameter("sProcessId");
			String sActivityId = request.getParameter("sActivityId");
		
			// Both ids are needed to locate the activity context; a missing one raises
			// CUFException, whose text is sent back as the message with success false.
			if(Tools.isNullOrEmpty(sProcessId) ||
			   Tools.isNullOrEmpty(sActivityId)){
				
				throw new CUFException("Brak informacji o identyfikatrze procesu lub zadania.");
			}
			
			activityContextMap = SharkClientFunctions.getActivityContextMap(sProcessId, sActivityId);
			// A null or empty context, or one without DocIds, is not an error: the reply is
			// success true with an empty message.
			if(activityContextMap != null && activityContextMap.size() > 0) {
				Object docIdsObject = activityContextMap.get("DocIds");
				if(docIdsObject != null) {
					ht = new HibernateTemplate();
					fva = new FileVersionsAccess();
					docIds = docIdsObject.toString();
					// Example: "12,,15" splits into "12", "" and "15"; the empty piece is skipped
					// below, while a non-numeric piece makes Long.valueOf throw and ends in the
					// generic error reply.
					String[] docIdsSplit = docIds.split(",");
					for (String fileId : docIdsSplit) {
						if(!Tools.isNullOrEmpty(fileId)){
							Files temp = fva.getNewestFile(Long.valueOf(fileId));
							ht.initialize(temp);
							// A non-null newest file replaces the stored id; otherwise the stored
							// id is kept only if the file service still finds it. If getNewestFile
							// gives 20 for 12 and null for 15, and the file service finds 15, the
							// result is "20,15".
							if(temp != null){
								log.info("Plik o identyfikatorze "+fileId+" nie jest najnowsza wersja dokumentu, pobieranie najnowszej");
								newDocIds += temp.getId().toString() + ",";
							} else if (ServiceFactory.getFileService().getFile(new Long(fileId)) != null){
								newDocIds += fileId + ",";
							}
						}
					}
					// Each id was appended with a trailing comma, so the last one is cut off.
					if(newDocIds.endsWith(",")){
						newDocIds = newDocIds.substring(0, newDocIds.length() - 1);
					}
				}
			}
			log.info("Identyfikatory dokumentow podlaczonych do procesu: " + newDocIds);
			bSuccess = true;
			answerMessage = newDocIds;
			
		} catch(CUFException e) {
			bSuccess = false;
			answerMessage = e.getMessage();
			log.warn(answerMessage);
		} catch(Exception e) {
			bSuccess = false;
			answerMessage = "B\u0142\u0105d odczytu dokument\u00f3w pod\u0142\u0105czonych do procesu.";
			log.error(e.getMessage(), e);
		} finally {
			try {
				JSONDocIds = new JSONObject();
				JSONDocIds.put("success", bSuccess);
				JSONDocIds.put("message", answerMessage);
				response.setContentType("application/json;charset=UTF-8");
				printWriter = response.getWriter();
				printWriter.print(JSONDocIds);
			} catch(Exception e) {
				log.error(e.getMessage(), e);
			}
			// The writer stays null if getWriter failed, so it is closed only when it was
			// obtained.
			if(printWriter != null) {
				printWriter.close();
			}
		}
	}
}
