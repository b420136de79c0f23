/*
 * Reports, as JSON, which document classes a user may search in and which they may add documents
 * to. All document classes are loaded and a connection to the internal database is opened. For
 * each class, Authorization.checkRight is asked about right paths built under the archive's
 * docClasses node for that class id. A class goes into searchIn if any of the delete, modify or
 * read rights is held, and into addTo if the release right is held. The same JSON object can
 * appear in both arrays. The reply carries success, message and both arrays even on failure, when
 * the arrays may be empty or partly filled.
 */
package com.talrarex.servlet.extension.CUF;

import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.CUF.util.extension.InternalDataBase;
import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.authorization.RightTreeBuilder;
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

	public static Logger log = Logger
			.getLogger(GetAvailableDocClasses.class);

	private static final long serialVersionUID = 1L;

	@Override
	public void destroy() {
		super.destroy();
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doPost(request, response);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		log.trace("************************* GetAvailableDocClasses Servlet ****************************");

		PrintWriter printWriter = null;
		JSONObject answer = null;

		JSONArray searchIn = null;
		JSONArray addTo = null;
		JSONObject availableClass = null;

		boolean bSuccess = false;
		String answerMessage = "";

		String userId = "";

		Long lDocClassId = null;
		String docClassId = "";
		String docClassName = "";

		// Any value other than -1 returned by checkRight is treated as holding the right.
		int iHasRight = -1;
		boolean bSkipGroupCheck = false;
		boolean bCanSearch = false;
		boolean bCanAdd = false;
		String[] searchInClassProtections = null;
		String[] addToClassProtections = null;
		String rightLevel = "";
		String skipGroupCheck = null;

		DBManagement dbm = new DBManagement();
		Connection con = null;

		try {
			/**
			 * initialize all variables
			 */
			searchIn = new JSONArray();
			addTo = new JSONArray();

			/**
			 * get all parameters
			 */
			userId = request.getParameter("userId");
			skipGroupCheck = request.getParameter("skipGroupCheck");

			/**
			 * check all parameters
			 */
			if (Tools.isNullOrEmpty(userId)) {
				throw new CUFException("Brak loginu u\u017cytkownika.");
			}

			ArrayList<DocClassTable> docClasses = dbm.GetAllDocClasses();
			// An empty class list is reported through CUFException. The reply then says success
			// false instead of returning empty arrays with success true.
			if (docClasses == null || docClasses.size() == 0) {
				throw new CUFException("Brak klas dokument\u00f3w w systemie.");
			}

			/**
			 * get connection to internal database and check if connected
			 */
			con = InternalDataBase.connect();
			// Without a connection no right can be checked, so the request stops here with a
			// user-facing message.
			if (con == null) {
				throw new CUFException(
						"Brak po\u0142\u0105czenia z wewn\u0119trzn\u0105 baz\u0105 danych.");
			}

			/**
			 * prepare part of right levels
			 */
			if (!Tools.isNullOrEmpty(skipGroupCheck)) {
				// Only a non-empty parameter is parsed. parseBoolean yields true only for "true"
				// in any letter case, so any other text leaves bSkipGroupCheck false.
				bSkipGroupCheck = Boolean.parseBoolean(skipGroupCheck);
			}
			// Search access needs any one of these three rights, and add access needs the release
			// right. The loops below stop at the first right found.
			searchInClassProtections = new String[] { "delete", "modify",
					"read" };
			addToClassProtections = new String[] { "release" };

			/**
			 * check all doc classes
			 */
			for (DocClassTable docClass : docClasses) {

				if (docClass == null) {
					continue;
				}

				lDocClassId = docClass.getId();
				if (lDocClassId == null) {
					continue;
				}

				// These flags are declared outside the loop, so they must be reset for each class
				// or a grant would carry over to the next one.
				bCanSearch = false;
				bCanAdd = false;

				docClassId = lDocClassId.toString();

				/**
				 * check search in
				 */
				for (String searchInClassProtection : searchInClassProtections) {
					// The right path is built from this class's id and the protection name, then
					// checked for the user with the shared connection.
					rightLevel = RightTreeBuilder.builder().system().archive()
							.docClasses().custom(docClassId)
							.custom(searchInClassProtection).build();
					iHasRight = Authorization.checkRight(con, rightLevel,
							userId, false, bSkipGroupCheck);
					if (iHasRight != -1) {
						bCanSearch = true;
						break;
					}
				}

				/**
				 * check add to
				 */
				for (String addToClassProtection : addToClassProtections) {
					rightLevel = RightTreeBuilder.builder().system().archive()
							.docClasses().custom(docClassId)
							.custom(addToClassProtection).build();
					iHasRight = Authorization.checkRight(con, rightLevel,
							userId, false, bSkipGroupCheck);
					if (iHasRight != -1) {
						bCanAdd = true;
						break;
					}
				}

				// Classes the user can neither search nor add to are left out of both arrays.
				if (!bCanSearch && !bCanAdd) {
					continue;
				}

				docClassName = docClass.getDocClassName();
				// A class without a name is listed under its numeric id. For example, class 42
				// with an empty name appears with docClassName "42".
				if (Tools.isNullOrEmpty(docClassName)) {
					docClassName = docClassId;
				}

				availableClass = new JSONObject();
				availableClass.put("docClassName", docClassName);

				if (bCanSearch) {
					searchIn.put(availableClass);
				}

				if (bCanAdd) {
					addTo.put(availableClass);
				}
			}

			bSuccess = true;

			answerMessage = "Pobrano klasy dokument\u00f3w dost\u0119pne dla u\u017cytkownika "
					+ userId + ".";
			log.info("");
		}
		/**
		 * CUFExceptions are warnings, so we don't stack trace them - we only
		 * log their messages
		 */
		catch (CUFException e) {
			// CUFException messages are meant for the user and go straight into the reply. Other
			// exceptions get a generic message and a logged stack trace.
			bSuccess = false;
			answerMessage = e.getMessage();
			log.warn(answerMessage);
		} catch (Exception e) {
			bSuccess = false;
			answerMessage = "B\u0142\u0105d weryfikacji klas dokument\u00f3w dost\u0119pnych dla u\u017cytkownika "
					+ userId + ".";
			log.error(e.getMessage(), e);
		} finally {
			try {
				// Disconnect is called on every path, including when con is still null because an
				// earlier check failed. Its own failure is only logged, so the JSON answer is
				// still written.
				InternalDataBase.distconnect(con);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}

			try {
				answer = new JSONObject();
				answer.put("success", bSuccess);
				answer.put("message", answerMessage);
				answer.put("searchIn", searchIn);
				answer.put("addTo", addTo);

				// The content type is set before getWriter, so the writer uses the UTF-8 charset.
				response.setContentType("application/json; charset=UTF-8");
				printWriter = response.getWriter();
				printWriter.print(answer);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}

			if (printWriter != null) {
				printWriter.close();
			}
		}

	}
}
