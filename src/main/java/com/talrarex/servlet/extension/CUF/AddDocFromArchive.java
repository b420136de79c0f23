/*
 * Copies a file already stored in Plus Workflow into a process's document class. doPost resolves
 * the file record from fileId, checks that the session user may see it, and confirms the stored
 * file is present on disk. It then hands ArchiveServices.AddFileToProcess a supplier that opens
 * the content through the file service. Whatever happens, the finally block answers with a JSON
 * object holding success, message and the new file id, which stays -1 on failure.
 */
package com.talrarex.servlet.extension.CUF;

import com.talrarex.CUF.util.extension.ArchiveServices;
import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.database.files.Files;
import com.talrarex.database.files.FilesManager;
import com.talrarex.util.Authorization;
import com.talrarex.util.Tools;
import com.valdador.pwfl.archive.DocumentSearchCache;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * <h3>Servlet do przenoszenia dokumentu z lokalnej lokalizacji w PW do archiwum w PW</h3>
 * 
 * <h4>Servlet do przenoszenia dokumentu z lokalnej lokalizacji w PW do archiwum w PW</h4>
 * 
 *
 */
public class AddDocFromArchive extends HttpServlet {
	public static Logger log = Logger.getLogger(AddDocFromArchive.class);
	private static final long serialVersionUID = 1L;

    /**
     * Zniszczenie komponentu
     */
    public void destroy() {
        super.destroy();
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    	doPost(request, response);
	}
    
   @SuppressWarnings("static-access")
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		log.trace("************************* AddDocFromArchive Servlet ****************************");
		PrintWriter printWriter = null;
		JSONObject answer = null;
		boolean bSuccess = false;
		String answerMessage = "";
		String docClassName = "";

		Files file = null;
		File controlFile = null;
		FilesManager manager = null;

		String orgFileName = "";
		String tempFileLocation = "";
		// Stays -1 unless AddFileToProcess succeeds, so the reply carries -1 on every error path.
		long lNewFileId = -1;
		
		try{
			String processId = request.getParameter("processId");
			String activityId = request.getParameter("activityId");
			
			//docClassName Nazwa klasy dokumentów
			docClassName = request.getParameter("docClassName");
			String fileId = request.getParameter("fileId");
			
			//uploader Login użytkownika który dołączył plik
			String uploader = request.getParameter("uploader");
			
			if(Tools.isNullOrEmpty(docClassName)) {
				throw new CUFException("Brak nazwy klasy dokumentów.");
			}
			
			manager = new FilesManager();
			// A missing or non-numeric fileId makes parseLong throw NumberFormatException, which
			// falls to the generic error reply rather than a CUFException message.
			file = manager.GetFile(Long.parseLong(fileId));
			
			if(file == null) {
				throw new CUFException("Nie odnaleziono pliku.");
			}
			String userName = (String) request.getSession().getAttribute("username");
			// Access is granted if the user's search cache already lists this file id or if the
			// read-right check passes; only when both fail is "noRights" returned as the message.
			if(!SpringContext.getBean(DocumentSearchCache.class).containsFileIdForUser(userName, file.getId())
					&& !Authorization.hasRightsToReadFile(userName, file.getId(), null)) {
				throw new CUFException("noRights");
			}
						
			orgFileName = file.getOrg_name();
			tempFileLocation = file.getPath();
			// A separator is appended only when the stored path lacks one, e.g. path "/data/files"
			// and name "123" give "/data/files/123".
			if( !tempFileLocation.endsWith("/") &&
				!tempFileLocation.endsWith("\\") ) {
				tempFileLocation += "/";
			}		
			tempFileLocation += file.getName();
			
			// kontrola czy plik spod identyfikatora istnieje na dysku
			controlFile = new File(tempFileLocation);
			// The disk file is only tested for existence; the content itself is read later through
			// the file service by the same fileId.
			if(!controlFile.exists()) {
				throw new CUFException("Nie odnaleziono pliku.");
			}
			// Description and index mapping are empty and the boolean arguments are all false; the
			// lambda defers opening the stream until AddFileToProcess calls it.
			lNewFileId = ArchiveServices.AddFileToProcess(processId, activityId, docClassName, "", "", false, uploader,
						() -> ServiceFactory.getFileService().getFileInputStream(Long.valueOf(fileId)), orgFileName, false, false);

			if(lNewFileId == -1) {
				throw new Exception(String.valueOf("B" +'\u0142'+ "ąd podczas przenoszenia dokumentu do klasy dokumentów o nazwie " + docClassName + "."));
			} else {
				bSuccess = true;
				answerMessage = String.valueOf("Przeniesiono dokument do klasy dokumentów o nazwie " + docClassName + ".");
				log.info("Przeniesiono dokument do klasy dokumentów o nazwie " + docClassName + ".");
			}
						
		} catch(CUFException e) {
			// CUFException messages go back to the caller as they are; any other exception is
			// logged with its stack trace and replaced by a generic message naming the document
			// class.
			bSuccess = false;
			answerMessage = e.getMessage();
			log.warn(answerMessage);
		} catch(Exception e) {
			bSuccess = false;
			answerMessage = String.valueOf("B" +'\u0142'+ "ąd podczas przenoszenia dokumentu do klasy dokumentów o nazwie " + docClassName + ".");
			log.error(e.getMessage(),e);
		} finally {
			try{
				answer = new JSONObject();
				answer.put("success", bSuccess);
				answer.put("message", answerMessage);
				answer.put("fileId", lNewFileId);

		    	response.setContentType("application/json; charset=UTF-8");
				printWriter = response.getWriter();
				printWriter.print(answer);
			} catch(Exception e) {
				log.error(e.getMessage(),e);
			}
			if(printWriter != null) {
				printWriter.close();
			}
		}	
	}
}
