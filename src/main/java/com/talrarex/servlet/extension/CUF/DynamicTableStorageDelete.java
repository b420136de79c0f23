/*
 * Servlet that deletes every stored record of a named dynamic-table data set for one owner and one
 * table, answering with a JSON success flag and message. GET delegates to doPost. The storageName,
 * owner and tabTitle parameters must all be non-empty. The manager's lookup returns the matching
 * records, which are deleted one by one. CUFException text goes to the client, other errors become
 * a generic message, and the finally block writes the reply.
 */
package com.talrarex.servlet.extension.CUF;

import com.talrarex.CUF.database.storage.DynamicTableStorage;
import com.talrarex.CUF.database.storage.DynamicTableStorageManager;
import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.util.Tools;
import com.talrarex.util.json.extjs.gson.GsonCustomUtils;
import com.talrarex.util.json.extjs.objects.JsonStore;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class DynamicTableStorageDelete extends HttpServlet {
	public static Logger log = Logger
			.getLogger(DynamicTableStorageDelete.class);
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
		log.trace("************************* DynamicTableStorageDelete Servlet ****************************");

		PrintWriter printWriter = null;
		JsonStore jsonStore = null;
		GsonCustomUtils gsonCustomUtils = null;
		boolean bSuccess = false;
		String answerMessage = "";

		try {
			String storageName = request.getParameter("storageName");
			String owner = request.getParameter("owner");
			String tabTitle = request.getParameter("tabTitle");

			// Checks run in the order storageName, owner, tabTitle, so the first missing value
			// decides the message.
			if (Tools.isNullOrEmpty(storageName)) {
				throw new CUFException("Brak zestawu danych o nazwie "
						+ storageName);
			}

			if (Tools.isNullOrEmpty(owner)) {
				throw new CUFException(
						"Nie zidentyfikowano właściciela zestawu. Nie można usunąć zestawu danych o nazwie "
								+ storageName + ".");
			}
			if (Tools.isNullOrEmpty(tabTitle)) {
				throw new CUFException(
						"Tabela nie posiada tytułu. Nie można usunąć zestawu danych o nazwie "
								+ storageName + ".");
			}

			// Records are looked up by name, owner and table title together. A null or empty list
			// is reported as a data set that does not exist.
			List<DynamicTableStorage> storage = DynamicTableStorageManager
					.getDynamicTableStorageByNameAndUser(storageName, owner,
							tabTitle);

			if (storage == null || storage.size() == 0) {
				throw new CUFException("Zestaw danych o nazwie " + storageName
						+ " nie istnieje.");
			}

			log.info("Rozpoznano zestaw danych o nazwie " + storageName
					+ ". Usuwanie rekordow");
			// Each record is deleted in its own call. If a call throws, the loop stops, this
			// method does nothing to restore records already deleted, and the client gets the
			// generic error message.
			for (DynamicTableStorage oneData : storage) {
				DynamicTableStorageManager.delete(oneData);
			}
			// Success is reported only after every matching record has been deleted.
			bSuccess = true;
			answerMessage = "Usunięto zestaw danych o nazwie " + storageName
					+ ".";
			log.info("Usunieto zestaw danych o nazwie " + storageName);
		} catch (CUFException e) {
			bSuccess = false;
			answerMessage = e.getMessage();
			log.warn(answerMessage);
		} catch (Exception e) {
			bSuccess = false;
			answerMessage = "Błąd podczas usuwania zestawu danych.";
			log.error(e.getMessage(), e);
		} finally {
			// This runs on every path and sends the flag and message set above; a failure while
			// serializing or writing is only logged.
			try {
				jsonStore = new JsonStore();
				jsonStore.setSuccess(bSuccess);
				jsonStore.setMessage(answerMessage);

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
