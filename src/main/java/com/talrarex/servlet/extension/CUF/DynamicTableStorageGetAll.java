/*
 * Servlet that lists the dynamic-table data sets saved for one table. It produces one JSON record
 * per data set and owner, holding the owner's display name, the record count and whether that set
 * is the owner's default. GET delegates to doPost. The manager supplies the data set names,
 * filtered by user or not. In the unfiltered case each name is expanded into one row per owner the
 * manager returns. Display names come from Shark's user-group administration through
 * getOwnerRealName, and the finally block sends the flag, message and collected rows.
 */
package com.talrarex.servlet.extension.CUF;

import com.talrarex.CUF.database.storage.DynamicTableStorageManager;
import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.util.Tools;
import com.talrarex.util.json.extjs.gson.GsonCustomUtils;
import com.talrarex.util.json.extjs.objects.JsonStore;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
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

public class DynamicTableStorageGetAll extends HttpServlet {
	public static Logger log = Logger
			.getLogger(DynamicTableStorageGetAll.class);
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
		log.trace("************************* DynamicTableStorageGetAll Servlet ****************************");

		PrintWriter printWriter = null;
		JsonStore jsonStore = null;
		GsonCustomUtils gsonCustomUtils = null;
		List<Map<String, String>> records = null;
		boolean bSuccess = false;
		String answerMessage = "";
		// This is fetched before the try block, so an exception here leaves doPost without the
		// JSON reply being written.
		UserGroupAdministration uga = Shark.getInstance().getAdminInterface()
				.getUserGroupAdministration();
		try {
			// The list is created first, so a failure reply carries an empty records list.
			records = new ArrayList<Map<String, String>>();
			String username = request.getParameter("username");
			String limitByUser = request.getParameter("limitByUser");
			boolean bLimitByUser = false;
			String tabTitle = request.getParameter("tabTitle");

			if (Tools.isNullOrEmpty(tabTitle)) {
				throw new CUFException(
						"Tabela nie posiada tytułu. Nie można pobrać dla niej zestawów danych.");
			}

			if (bLimitByUser) {
				if (Tools.isNullOrEmpty(username)) {
					throw new CUFException(
							"Brak nazwy użytkownika. Nie można pobrać zestawów danych dla tabeli "
									+ tabTitle + ".");
				}
			}
			// Only the text "true", in any letter case, turns the user filter on; a missing or
			// different value leaves it off.
			if (limitByUser != null) {
				bLimitByUser = Boolean.parseBoolean(limitByUser);
			}

			// The filter flag and username are passed to the manager, which decides how the names
			// are filtered.
			List<String> storagesNames = DynamicTableStorageManager
					.getAllStoragesNames(bLimitByUser, username, tabTitle);

			if (storagesNames != null && storagesNames.size() > 0) {
				log.info("Znaleziono " + storagesNames.size() + " zestawow danych");
				for (String storageName : storagesNames) {
					// In per-user mode the requested username is the owner of every row, giving
					// one row per name. For example, names A and B yield two rows, both owned by
					// username.
					if (bLimitByUser) {
						Map<String, String> oneRecord = new HashMap<String, String>();
						oneRecord.put("storageName", storageName);
						oneRecord.put("owner", username);
						oneRecord.put("ownerRealName",
								getOwnerRealName(uga, username));
						int noOfRecords = DynamicTableStorageManager
								.getDynamicTableStorageNoOfRecords(storageName,
										username, tabTitle);
						oneRecord.put("noOfRecords",
								String.valueOf(noOfRecords));
						String defaultStorageName = DynamicTableStorageManager
								.getDefaultDynamicTableStorageNameForUser(
										username, tabTitle);
						String defaultStorageValue = "false";
						// isDefaultStorage is "true" only when the user's default name is
						// non-empty and exactly equals this data set's name; otherwise it stays
						// "false".
						if (!Tools.isNullOrEmpty(defaultStorageName)
								&& defaultStorageName.equals(storageName)) {
							defaultStorageValue = "true";
						}
						oneRecord.put("isDefaultStorage", defaultStorageValue);

						records.add(oneRecord);
					} else {
						// Without the filter, each name expands to one row per owner. A name saved
						// by three owners therefore yields three rows, each with that owner's
						// display name, record count and default flag.
						List<String> owners = DynamicTableStorageManager
								.getDynamicTableStorageOwners(storageName,
										tabTitle);
						for (String owner : owners) {
							Map<String, String> oneRecord = new HashMap<String, String>();
							oneRecord.put("storageName", storageName);
							oneRecord.put("owner", owner);
							oneRecord.put("ownerRealName",
									getOwnerRealName(uga, owner));
							int noOfRecords = DynamicTableStorageManager
									.getDynamicTableStorageNoOfRecords(
											storageName, owner, tabTitle);
							oneRecord.put("noOfRecords",
									String.valueOf(noOfRecords));
							String defaultStorageName = DynamicTableStorageManager
									.getDefaultDynamicTableStorageNameForUser(
											owner, tabTitle);
							String defaultStorageValue = "false";
							if (!Tools.isNullOrEmpty(defaultStorageName)
									&& defaultStorageName.equals(storageName)) {
								defaultStorageValue = "true";
							}
							oneRecord.put("isDefaultStorage",
									defaultStorageValue);
							records.add(oneRecord);
						}
					}
				}
			}
			// Success is reported even when no names were found; the records list is then empty.
			bSuccess = true;
			answerMessage = "Pobrano zestawy danych dla tabeli " + tabTitle
					+ ".";
			log.info("Pobrano zestawy danych dla tabeli " + tabTitle);
		} catch (CUFException e) {
			bSuccess = false;
			answerMessage = e.getMessage();
			log.warn(answerMessage);
		} catch (Exception e) {
			bSuccess = false;
			answerMessage = "Błąd odczytu zestawów danych.";
			log.error(e.getMessage(), e);
		} finally {
			try {
				jsonStore = new JsonStore();
				jsonStore.setSuccess(bSuccess);
				jsonStore.setMessage(answerMessage);
				jsonStore.setRecords(records);

				gsonCustomUtils = new GsonCustomUtils();

				String sJsonData = gsonCustomUtils
						.getJsonForExtJsonStore(jsonStore);
				response.setContentType("application/json;charset=UTF-8");
				printWriter = response.getWriter();
				printWriter.print(sJsonData);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
			if (printWriter != null) {
				printWriter.close();
			}
		}
	}

	/**
	 * Builds a display name. It returns the real name when the user exists and has one, otherwise
	 * the id followed by " (login)", and "brak" for a null or empty id. For example, an existing
	 * user u1 with an empty real name gives "u1 (login)". Exceptions from the user-group
	 * administration propagate to doPost, which answers with the generic error message.
	 */
	private static String getOwnerRealName(UserGroupAdministration uga,
			String userId) throws Exception {
		String realName = "";
		if (!Tools.isNullOrEmpty(userId)) {
			if (uga.doesUserExist(userId)) {
				realName = uga.getUserRealName(userId);
				if (Tools.isNullOrEmpty(realName)) {
					realName = userId + " (login)";
				}
			} else {
				realName = userId + " (login)";
			}
		} else {
			realName = "brak";
		}
		return realName;
	}
}
