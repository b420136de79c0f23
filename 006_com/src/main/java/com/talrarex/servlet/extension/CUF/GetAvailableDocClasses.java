/*
 * Reports, as JSON, which document classes a user may search in and which they may add documents
 * to. All classes come from DBManagement, and for each one Authorization.checkRight is asked about
 * permission names built from the class id, over a connection to the internal database. The reply
 * with success, message, searchIn and addTo is built in the finally block whether or not the
 * lookup failed, and the connection is released there too. CUFException messages reach the client
 * as the message text; other errors get a generic message and a logged stack trace.
 */
package com.talrarex.servlet.extension.CUF;

import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.CUF.util.extension.InternalDataBase;
import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.util.Authorization;
import com.talrarex.util.Tools;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetAvailableDocClasses extends HttpServlet {

	public static Logger log = Logger.getLogger(GetAvailableDocClasses.class);
	private static final long serialVersionUID = 1L;

	public void destroy() {
		super.destroy();
	}
	
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		
		doPost(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		log.trace("************************* GetAvailableDocClasses Servlet ****************************");
		PrintWriter printWriter = null;
		JSONObject answer = null;
		JSONArray 
			searchIn = null,
			addTo = null;
		JSONObject availableClass = null;
		
		boolean bSuccess = false;
		String answerMessage = "";
		String 
			userId = "";
		Long lDocClassId = null;
		String 
			docClassId = "",
			docClassName = "";
		int iHasRight = -1;
		boolean
			bCanSearch = false,
			bCanAdd = false;
		
		DBManagement dbm = new DBManagement();
		Connection con = null;
		
		try {			
			// The arrays are created first so the reply in finally carries lists; after a failure
			// mid-loop they may hold the classes handled so far while success is false.
			searchIn = new JSONArray();
			addTo = new JSONArray();
			
			userId = request.getParameter("userId");
			String skipGroupCheck = request.getParameter("skipGroupCheck");
			
			boolean bSkipGroupCheck = false;
			
			String auth_prefix = "System.Archive.DocClasses.";
		    
			// Any one of these rights, checked in this order, makes a class searchable; only
			// release makes it a target for adding.
			String[] searchInClassProtections = new String[] { "delete", "modify", "read" };
			String[] addToClassProtections = new String[] { "release" };
			
			if (Tools.isNullOrEmpty(userId)) {
				throw new CUFException("Brak loginu użytkownika.");
			}
			
			ArrayList<DocClassTable> docClasses = dbm.GetAllDocClasses();
			if (docClasses == null || docClasses.size() == 0) {
				throw new CUFException("Brak klas dokumentów w systemie.");
			}
			
			con = InternalDataBase.connect();
			if (con == null) {
				throw new CUFException("Brak połączenia z wewnętrzną bazą danych.");
			}
			
			// Boolean.parseBoolean yields true only for "true" in any case, so any other value
			// leaves the group check on.
			if (!Tools.isNullOrEmpty(skipGroupCheck)) {
				bSkipGroupCheck = Boolean.parseBoolean(skipGroupCheck);
			}
			
			for (DocClassTable docClass : docClasses) {
				if (docClass == null) {
					continue;
				}
				
				lDocClassId = docClass.getId();
				if (lDocClassId == null) {
					continue;
				}
				
				// Both flags are reset for each class so a right found for one class does not
				// carry over to the next.
				bCanSearch = false;
				bCanAdd = false;
				
				docClassId = String.valueOf(lDocClassId);
				
				for (String searchInClassProtection : searchInClassProtections) {
					// Permission names look like System.Archive.DocClasses.42.read for class id
					// 42; -1 from checkRight means no right, and the first other result stops the
					// loop.
					iHasRight = Authorization.checkRight(con, auth_prefix + docClassId + "." + searchInClassProtection, userId, false, bSkipGroupCheck);
					
					if (iHasRight != -1) {
						bCanSearch = true;
						break;
					}
				}
				
				for (String addToClassProtection : addToClassProtections) {
					iHasRight = Authorization.checkRight(con, auth_prefix + docClassId + "." + addToClassProtection, userId, false, bSkipGroupCheck);
					
					if (iHasRight != -1) {
						bCanAdd = true;
						break;
					}
				}
				
				// Classes with neither kind of right are left out of both lists.
				if (!bCanSearch && !bCanAdd) {
					continue;
				}
				
				docClassName = docClass.getDocClassName();
				// Without a name, the class id is shown instead.
				if (Tools.isNullOrEmpty(docClassName)) {
					docClassName = docClassId;
				}
								
				availableClass = new JSONObject();
				availableClass.put("docClassName", docClassName);
				
				// The same JSON object goes into both arrays when the user has both kinds of
				// right.
				if (bCanSearch) {
					searchIn.put(availableClass);
				}
				
				if (bCanAdd) {
					addTo.put(availableClass);
				}
			}
			
			bSuccess = true;
			answerMessage = "Pobrano klasy dokumentów dostępne dla użytkownika " + userId + ".";
			
			log.info("");
		}
		catch (CUFException cufEx) {
			bSuccess = false;
			answerMessage = cufEx.getMessage();
			
			log.warn(answerMessage);
		}
		catch (Exception ex) {
			bSuccess = false;
			answerMessage = "Błąd weryfikacji klas dokumentów dostępnych dla użytkownika " + userId + ".";
			
			log.error(ex.getMessage(), ex);
		}
		finally {
			try {
				InternalDataBase.distconnect(con);
			}
			catch (SQLException sqlEx) {
				log.error(sqlEx.getMessage(), sqlEx);
			}
			
			try {
				answer = new JSONObject();
				
				answer.put("success", bSuccess);
				answer.put("message", answerMessage);
				answer.put("searchIn", searchIn);
				answer.put("addTo", addTo);
				
				response.setContentType("application/json; charset=UTF-8");
		        printWriter = response.getWriter();
		        printWriter.print(answer);
			}
			catch (Exception ex) {
				log.error(ex.getMessage(), ex);
			}		
			
			if (printWriter != null) {
				printWriter.close();
			}
		}
	}
}
