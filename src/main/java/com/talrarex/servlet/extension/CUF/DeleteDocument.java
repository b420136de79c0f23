/*
 * Deletes an archived file by id through the platform's FileService and answers with JSON built by
 * GsonCustomUtils from a JsonStore holding a success flag and a message. The file is loaded with
 * its document class first. checkRights must pass before deletion when the client asks for a check
 * or when the IGNORE_RIGHTS_FROM_CLIENT system parameter is true. On success the message is the
 * document class name. A CUFException passes its own message through, and any other error gives a
 * fixed text.
 */
package com.talrarex.servlet.extension.CUF;

import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.CUF.util.extension.DocumentAuthorization;
import com.talrarex.util.json.extjs.gson.GsonCustomUtils;
import com.talrarex.util.json.extjs.objects.JsonStore;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.util.ServiceFactory;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class DeleteDocument extends HttpServlet {
	public static Logger log = Logger.getLogger(DeleteDocument.class);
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

	/**
	 * Null or any text other than "true" (in any case) yields false.
	 */
	private boolean readBoolean(String str) {
		boolean bool = false;
		try {
			bool = Boolean.valueOf(str);
		} catch (Exception e) {
			log.warn(e);
		}
		return bool;
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		log.trace("************************* DeleteDocument Servlet ****************************");

		PrintWriter printWriter = null;
		JsonStore jsonStore = null;
		GsonCustomUtils gsonCustomUtils = null;
		boolean bSuccess = false;
		String answerMessage = "";
		String sJsonData = "";

		try {
			String sFileId = request.getParameter("fileId");
			// A missing or non-numeric fileId throws here, and the answer is success false with
			// the generic error text.
			Long fileId = Long.valueOf(sFileId);
			String sCheckRights = request.getParameter("checkRights");
			boolean checkRights = readBoolean(sCheckRights);
			Boolean ignoreRightsFromClient = SystemProperties
					.getBoolean(DefinedSystemParameter.IGNORE_RIGHTS_FROM_CLIENT);

			FileService fs = ServiceFactory.getFileService();
			// The documentClass association is requested so the class name is available for the
			// rights check, the log and the answer.
			WfFile file = fs.getFile(fileId, new String[] { "documentClass" });

			String userName = (String) request.getSession().getAttribute("username");

			// Either the client flag or the system parameter forces the check, so the client
			// cannot switch it off while the parameter is set.
			if (checkRights || ignoreRightsFromClient) {
				checkRights(file.getDocumentClass().getName(), fileId, userName);
			}
			
			// Deletion happens only after checkRights has returned without throwing.
			fs.deleteFile(fileId);
			log.info("Usunieto z systemu plik o identyfikatorze " + sFileId + " zapisany w klasie dokumentow o nazwie "
					+ file.getDocumentClass().getName());
			
			bSuccess = true;
			answerMessage = file.getDocumentClass().getName();
		} catch (CUFException e) {
			bSuccess = false;
			answerMessage = e.getMessage();
			log.warn(answerMessage);
		} catch (Exception e) {
			bSuccess = false;
			answerMessage = "Błąd podczas usuwania dokumentu z systemu.";
			log.error(e.getMessage(), e);
		} finally {
			try {
				jsonStore = new JsonStore();
				jsonStore.setSuccess(bSuccess);
				jsonStore.setMessage(answerMessage);
				gsonCustomUtils = new GsonCustomUtils();
				sJsonData = gsonCustomUtils.getJsonForExtJsonStore(jsonStore);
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

	private void checkRights(String sDocClassName, Long fileId, String userName) throws Exception {

		DocumentClass dct;
		// The class is looked up by name to get the id that
		// DocumentAuthorization.checkDeleteRights takes, with no associations requested.
		dct = ServiceFactory.getDocumentClassService().getDocumentClass(sDocClassName, new String[] {});
		boolean hasRight=DocumentAuthorization.checkDeleteRights(dct.getId(), fileId, userName);
		
		if (!hasRight) {
			// "noRights" becomes the message the client receives, through the CUFException catch
			// in doPost.
			throw new CUFException("noRights");
		}
	}
}
