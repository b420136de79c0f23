/*
 * Answers with JSON holding only success, saying whether a user has a right to a named document
 * class. Four checks run in order and stop at the first hit: the user on the general document
 * classes node, the user's groups on that node, the user on the release right of this class, then
 * the user's groups on that right. Missing parameters, an unknown class or a class without id
 * raise CUFException, which is logged as a warning and leaves success false.
 */
package com.talrarex.servlet.extension.CUF;

import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.CUF.util.extension.CUFTools;
import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.util.Authorization;
import com.talrarex.util.Tools;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class CheckDocClassProtection extends HttpServlet {
	/**
	 * Log entries are written under the CheckDocClass logger name.
	 */
	public static Logger log = Logger.getLogger(CheckDocClass.class);
	private static final long serialVersionUID = 1L;

	public CheckDocClassProtection() {
		super();
	}

	public void destroy() {
		super.destroy();
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doPost(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		log.trace("************************* CheckDocClassProtection Servlet ****************************");
		PrintWriter printWriter = null;
		JSONObject jsObj = null;
		boolean bSuccess = false;

		Set<String> resourceIdsForRight = null;
		boolean bIsGroup = false;
		// Cleared on the first hit so later, more specific checks are skipped.
		boolean bContinue = true;

		DBManagement dbm = new DBManagement();

		try {
			String sUserId = request.getParameter("userId");
			String sDocClassName = request.getParameter("docClassName");
			// A missing docClassName throws from decode before the emptiness check, so it is
			// logged as an error and not as a warning.
			sDocClassName = URLDecoder.decode(sDocClassName, "UTF-8");
			Long lDocClassId = null;

			if (Tools.isNullOrEmpty(sUserId) || Tools.isNullOrEmpty(sDocClassName)) {
				throw new CUFException("Brak danych potrzebnych do przeprowadzenia weryfikacji");
			}

			// Groups are fetched once and reused by both group checks.
			List<String> userGroups = CUFTools.getGroupForUser(sUserId);

			DocClassTable docClassTable = dbm.getDocClassByName(sDocClassName);
			if (docClassTable == null) {
				throw new CUFException("W systemie nie istnieje klasa dokumentow o nazwie " + sDocClassName);
			}

			lDocClassId = docClassTable.getId();
			if (lDocClassId == null) {
				throw new CUFException("Klasa dokumentow o nazwie " + sDocClassName
						+ " nie posiada identyfikatora");
			}

			// 0. Sprawdzenie czy uzytkownik ma jakiekolwiek uprawnienia do
			// klas dokumentow
			// Sprawdzenie tylko uzytkowników
			bIsGroup = false;
			// With bIsGroup false the returned set holds user ids, compared with the userId
			// parameter as given.
			resourceIdsForRight = Authorization.listRights(RightTreeBuilder.builder().system().archive().docClasses()
					.build(), bIsGroup);
			if (resourceIdsForRight != null && resourceIdsForRight.size() > 0
					&& resourceIdsForRight.contains(sUserId)) {
				bSuccess = true;
				bContinue = false;
			}

			// Sprawdzenie tylko grup
			if (bContinue) {
				bIsGroup = true;
				resourceIdsForRight = Authorization.listRights(RightTreeBuilder.builder().system().archive().docClasses()
						.build(), bIsGroup);
				if (resourceIdsForRight != null && resourceIdsForRight.size() > 0
						&& userGroups != null && userGroups.size() > 0) {
					for (String group : userGroups) {
						if (resourceIdsForRight.contains(group)) {
							bSuccess = true;
							bContinue = false;
							break;
						}
					}
				}
			}

			// 1. Sprawdzenie uprawnien na poziomie dokumentów dla
			// uzytkownika - tylko dla zaznaczonych
			if (bContinue) {
				bIsGroup = false;
				resourceIdsForRight = Authorization.listRights(RightTreeBuilder.builder().system().archive().docClasses()
						.custom(lDocClassId).release().build(), bIsGroup);
				if (resourceIdsForRight != null && resourceIdsForRight.size() > 0
						&& resourceIdsForRight.contains(sUserId)) {
					bSuccess = true;
					bContinue = false;
				}
			}

			// 2. Sprawdzenie uprawnien na poziomie dokumentów dla grup, do
			// ktorych nalezy uzytkownik - tylko dla zaznaczonych
			if (bContinue) {
				bIsGroup = true;
				resourceIdsForRight = Authorization.listRights(RightTreeBuilder.builder().system().archive().docClasses()
						.custom(lDocClassId).release().build(), bIsGroup);
				if (resourceIdsForRight != null && resourceIdsForRight.size() > 0
						&& userGroups != null && userGroups.size() > 0) {
					for (String group : userGroups) {
						if (resourceIdsForRight.contains(group)) {
							bSuccess = true;
							// No flag is cleared here because no check follows.
							break;
						}
					}
				}
			}

		} catch (CUFException e) {
			log.warn(e.getMessage());
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		} finally {
			try {
				jsObj = new JSONObject();
				// bSuccess is set only on a hit, so every exception path answers false.
				jsObj.put("success", bSuccess);

				response.setContentType("text/html;charset=UTF-8");
				printWriter = response.getWriter();
				printWriter.println(jsObj.toString());
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
			if (printWriter != null) {
				printWriter.close();
			}
		}
	}
}
