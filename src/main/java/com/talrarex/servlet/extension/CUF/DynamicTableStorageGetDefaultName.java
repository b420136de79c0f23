/*
 * Servlet that looks up the name of a user's default data set for a given dynamic table and
 * returns it as a single JSON record under the key storageName. GET delegates to doPost. tabTitle
 * is checked before username, and a missing default is reported as a failure, so a successful
 * reply always carries exactly one record. Other errors produce a generic message that names the
 * user, and the finally block writes the reply.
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

public class DynamicTableStorageGetDefaultName extends HttpServlet {
	public static Logger log = Logger
			.getLogger(DynamicTableStorageGetDefaultName.class);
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
		log.trace("************************* DynamicTableStorageGetDefaultName Servlet ****************************");

		PrintWriter printWriter = null;
		JsonStore jsonStore = null;
		GsonCustomUtils gsonCustomUtils = null;
		List<Map<String, String>> records = null;
		boolean bSuccess = false;
		String answerMessage = "";
		// This is declared outside the try block so the generic catch can include it in its
		// message. Once the parameter has been read, it may be null.
		String username = "";

		try {
			// The list is created before any check can throw, so failure replies carry an empty
			// records list.
			records = new ArrayList<Map<String, String>>();
			username = request.getParameter("username");
			String tabTitle = request.getParameter("tabTitle");
			
			if (Tools.isNullOrEmpty(tabTitle)) {
				throw new CUFException(
						"Tabela nie posiada tytułu. Nie można pobrać domyślnego zestawu danych.");
			}

			if (Tools.isNullOrEmpty(username)) {
				throw new CUFException(
						"Nie zidentyfikowano właściciela zestawu. Nie można pobrać domyślnego zestawu danych.");
			}

			// A null or empty result counts as no default and yields success false with a message
			// naming the table and user.
			String defaultStorageName = DynamicTableStorageManager
					.getDefaultDynamicTableStorageNameForUser(username,
							tabTitle);
			if (Tools.isNullOrEmpty(defaultStorageName)) {
				throw new CUFException(
						"Brak domyślnego zestawu danych dla tabeli "
								+ tabTitle + " dla użytkownika " + username);
			}
			// The reply holds exactly one record, whose only key is storageName.
			Map<String, String> record = new HashMap<String, String>();
			record.put("storageName", defaultStorageName);
			records.add(record);

			bSuccess = true;
			answerMessage = "Pobrano nazwę domyślnego zestawu danych dla tabeli "
					+ tabTitle + ".";
			log.info("Pobrano nazwe domyslnego zestawu danych dla tabeli "
					+ tabTitle);

		} catch (CUFException e) {
			bSuccess = false;
			answerMessage = e.getMessage();
			log.warn(answerMessage);
		} catch (Exception e) {
			bSuccess = false;
			answerMessage = "Błąd odczytu nazwy domyślnego zestawu danych dla użytkownika "
					+ username;
			log.error(e.getMessage(), e);
		} finally {
			// This runs on every path and sends the flag, message and records; a failure while
			// serializing or writing is only logged.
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
			// The writer is closed only when getWriter succeeded.
			if (printWriter != null) {
				printWriter.close();
			}
		}
	}
}
