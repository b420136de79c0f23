/*
 * Builds descriptive records for a comma-separated list of file ids and returns them in the store
 * format made by GsonCustomUtils, with success, message and records. Each parsed id whose file
 * FilesManager finds becomes one map of strings. The map combines the file's own fields, the
 * uploader's real name from the Shark user administration and document values from
 * ArchiveServices. Non-numeric or unknown ids are logged and skipped, not reported to the client.
 * The reply is written in the finally block whatever happened.
 */
package com.talrarex.servlet.extension.CUF;

import com.talrarex.CUF.util.extension.ArchiveServices;
import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.database.files.Files;
import com.talrarex.database.files.FilesManager;
import com.talrarex.util.Tools;
import com.talrarex.util.json.extjs.gson.GsonCustomUtils;
import com.talrarex.util.json.extjs.objects.JsonStore;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;

public class GetDocumentsInfo  extends HttpServlet {

	/***
	 * Logowanie
	 */
    public static Logger log = Logger.getLogger(GetDocumentsInfo.class);
	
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
		doPost(request, response);
	}

	/**
	 * Metoda obsługująca zapytania POST i przekierowana z doGET()
	 * @param request obiekt zapytania
	 * @param response obiekt odpowiedzi
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		log.trace("************************* GetDocumentInfo Servlet ****************************");
		PrintWriter printWriter = null;
		JsonStore jsonStore = null;
		GsonCustomUtils gsonCustomUtils = null;

        List<Map<String, String>> records = null;
        boolean bSuccess = false;				//Flaga oznaczająca sukces lub porażkę
		String answerMessage = "";				//Wiadomość o sukcesie lub błędzie
		String sOrgName = "";
		String sDescription = "";
		String sDate = "";
		Date dDate = null;
		// Formats file dates as year-month-day followed by 24-hour time with seconds.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String sSize = "";
		Long lSize = null;
		String sOwner = "";
		String sName = "";
		String sDocId = "";
		String sDocClassName = "";
		String sExpirationDate = "";
		String sVersion = "";
		String sState = "";
		String sComment = "";

		
		FilesManager manager = new FilesManager();
		Files file = null;
		long lFileId = new Long(-1);
		
		// The user administration interface is fetched before the try, so an exception here does
		// not become a JSON error reply.
		UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
		
		// Row number for the client; it advances only when a record is added, so skipped ids leave
		// no gaps.
		int iLp = 1;
		
		try {
			records = new ArrayList<Map<String,String>>();
			String sFileIds = request.getParameter("fileIds");
			
			if(Tools.isNullOrEmpty(sFileIds)) {
				throw new CUFException("Brak identyfikatorow dokumentow");
			}
			
			// Example: for "7,x,9" with file 7 not found, "x" fails to parse, 7 is logged as
			// missing, and 9 becomes the only record, numbered 1.
			String[] sFileIdsTab = sFileIds.split(",");
			
			for(String sFileId : sFileIdsTab){
				try {
					lFileId = Long.parseLong(sFileId);
				} catch(NumberFormatException nfe) {
					log.warn("Podany identyfikator pliku nie jest wartoscia liczbowa");
					continue;
				}
				file = manager.GetFile(lFileId);
				if(file != null) {
					sOrgName = file.getOrg_name();
					sDescription = file.getDescription();
					// ArchiveServices lookups take the id string as given, while FilesManager used
					// the parsed long.
					sDocClassName = ArchiveServices.GetDocClassNameForDocument(sFileId);
					if(Tools.isNullOrEmpty(sDescription)) {
						sDescription = "Doc";
					}
					
					// These variables are declared outside the loop, so they are reset for each
					// file to avoid carrying over the previous file's value.
					sDate = "";
					dDate = file.getDate();
					if(dDate != null) {
						sDate = sdf.format(dDate);
					}

					sSize = "";
					lSize = file.getSize();
					if(lSize != null) {
						sSize = lSize.toString();
					}

					String userId = file.getUploader();
					sOwner = uga.getUserRealName(userId);
					
					// Falls back to the raw uploader id when no real name is returned, and trims
					// the real name otherwise.
					if(Tools.isNullOrEmpty(sOwner)){
						sOwner = userId;
					} else {
						sOwner = sOwner.trim();
					}
					
					sName = file.getName();	
					sDocId = ArchiveServices.GetDocIdForDocument(sFileId);
					sExpirationDate = ArchiveServices.GetExpirationDateForDocument(sFileId);
					sVersion = ArchiveServices.GetVersionForFile(sFileId);
					sState = ArchiveServices.GetStateForFile(sFileId);
					// The two known state codes are turned into Polish labels, ignoring case; any
					// other value, including null, passes through unchanged.
					if(sState != null && sState.equalsIgnoreCase("STATE_READY")) {
						sState = "Dost\u0119pny";
					} else if(sState != null && sState.equalsIgnoreCase("STATE_EDIT")) {
						sState = "W edycji";
					}
					
					sComment = ArchiveServices.GetCommentForFile(sFileId);
					
					Map<String,String> docInfo = new HashMap<String,String>(); 
					docInfo.put("lp", String.valueOf(iLp));
					docInfo.put("fileId", sFileId);
					docInfo.put("orgName", sOrgName);
					docInfo.put("description", sDescription);
					docInfo.put("date", sDate);
					docInfo.put("size", sSize);
					docInfo.put("owner", sOwner);
					docInfo.put("name", sName);
					docInfo.put("docId", sDocId);
					docInfo.put("docClassName", sDocClassName);
					docInfo.put("expirationDate", sExpirationDate);
					docInfo.put("version", sVersion);
					docInfo.put("state", sState);
					docInfo.put("comment", sComment);
					
					records.add(docInfo);
					iLp += 1; 
				} else {
					log.warn("Brak pliku o identyfikatorze "+sFileId);
				}
			}
			
			// Success is reported even when every id was skipped, with an empty record list.
			bSuccess = true;
			answerMessage = "Pobrano informacje o dokumentach.";
		} catch(CUFException e) {
			bSuccess = false;
			answerMessage = e.getMessage();
			log.warn(answerMessage);
		} catch(Exception e) {
			bSuccess = false;
			answerMessage = "B\u0142\u0105d podczas pobierania informacji o dokumentach.";
			log.error(e.getMessage(), e);
		} finally {
			try {	
				jsonStore = new JsonStore();
				jsonStore.setSuccess(bSuccess);
				jsonStore.setMessage(answerMessage);
				// On a generic failure, records still holds the rows added before the error, and
				// they are sent along with the error message.
				jsonStore.setRecords(records);
				gsonCustomUtils = new GsonCustomUtils();
				String sJsonData = gsonCustomUtils.getJsonForExtJsonStore(jsonStore);
				response.setContentType("application/json;charset=UTF-8");
				printWriter = response.getWriter();
				printWriter.print(sJsonData);
			} catch(Exception e) {
				log.error(e.getMessage(), e);
			}
			if(printWriter != null) {
				printWriter.close();
			}
		}
	}
}
