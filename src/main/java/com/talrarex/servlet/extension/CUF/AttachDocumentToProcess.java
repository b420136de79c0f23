/*
 * Accepts a multipart upload and attaches the uploaded file to a process activity in a given
 * document class. doPost reads the options from request parameters and stores the upload as a
 * temporary file beside the servlet's real path. It passes that path to
 * ArchiveServices.AddFileToProcess and replies with JSON describing the result, including the new
 * file's version and comment on success. The finally block closes the writer and deletes the
 * temporary upload, so AddFileToProcess must have finished with the file before it returns.
 */
package com.talrarex.servlet.extension.CUF;

import com.talrarex.CUF.util.extension.ArchiveServices;
import com.talrarex.CUF.util.extension.CUFTools;
import com.talrarex.util.Tools;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLDecoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <h3>Servlet do przenoszenia dokumentu z lokalnej lokalizacji do PM</h3>
 * 
 * <h4>Servlet do przenoszenia dokumentu z lokalnej lokalizacji do PM</h4>
 * 
 *
 */
public class AttachDocumentToProcess extends HttpServlet {
	public static Logger log = Logger.getLogger(AttachDocumentToProcess.class);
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
    
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		log.trace("************************* AttachDocumentToProcess Servlet ****************************");
		PrintWriter printWriter = null;
		JSONObject jsObj = null;
		DiskFileItem file = null;
		String tempPath = "";		
				
		String orgFileName = "";
		
		// Obtained before the try block, so a failure here propagates out of doPost instead of
		// being turned into the JSON error reply.
		UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
		
		try{
			String processId = request.getParameter("processId");
			String activityId = request.getParameter("activityId");			

			String docClassName = request.getParameter("docClassName");
			// A missing docClassName makes decode throw, which ends in the JSON error reply.
			docClassName = URLDecoder.decode(docClassName, "UTF-8");			
					
			//Opis zalacznika - opcjonalny parametr
			String description = request.getParameter("description");
			
			//Czy nastepuje zapis jako nowa wersja
			String newVersion = request.getParameter("newVersion");
			boolean bNewVersion = false;
			
			// HashMapping zawierajacy zbior par nazwa_indeksu/wartosc
            String hmMapping = request.getParameter("hmMapping");
			
			//uploader Login użytkownika który dołączył plik - może być pusty (wtedy jako admin)
			String uploader = request.getParameter("uploader");
			
			//onlyDT Czy zapisane maja zostac tylko daty, bez ostatniego cm_logka
			String onlyDT = request.getParameter("onlyDT");
			boolean bOnlyDT = false;
			
			//executeActions Czy dokument ma przejść przez akcję automatyki dokumentów
			String executeActions = request.getParameter("executeActions");
			boolean bExecuteActions = false;
			
			// Flags default to false; Boolean.parseBoolean treats anything but "true", in any
			// letter case, as false, so "yes" means false.
			if(onlyDT!=null) bOnlyDT = Boolean.parseBoolean(onlyDT);
			if(executeActions!=null) bExecuteActions = Boolean.parseBoolean(executeActions);
			
			if(newVersion!=null) {
				bNewVersion = Boolean.parseBoolean(newVersion);
			}			
			
			// An empty uploader, or one unknown to the Shark user administration, is replaced by
			// "admin".
			if(Tools.isNullOrEmpty(uploader) || !uga.doesUserExist(uploader)) {
				uploader = "admin";
			}
			
			// The real path of the servlet with its last segment cut off gives the directory that
			// receives the temporary upload file.
			tempPath = request.getRealPath(request.getServletPath());
			tempPath = CUFTools.convertBackslashesToSlashes(tempPath);
					
			//uciecie sciezki o servlet
			int slashPos = tempPath.lastIndexOf("/");
			tempPath = tempPath.substring(0, slashPos);
			
			// With a size threshold of 1 byte, any upload larger than that is written to a file in
			// tempPath instead of memory, which gives getStoreLocation a path to pass on.
			DiskFileItemFactory fFactory = new DiskFileItemFactory(1, new File(tempPath));
			ServletFileUpload fUpLoad = new ServletFileUpload(fFactory);
			// Only the first item of the multipart request is used; any further parts are ignored.
			file = (DiskFileItem)fUpLoad.parseRequest(request).get(0);
			
			String tempFileLocation = file.getStoreLocation().getAbsolutePath();
			tempFileLocation = CUFTools.convertBackslashesToSlashes(tempFileLocation);
			
			orgFileName = file.getName();
			orgFileName = CUFTools.convertBackslashesToSlashes(orgFileName);
			// Only the part after the last slash is kept, so a client-sent path like
			// "docs/report.pdf" becomes "report.pdf".
			int lastSlashPos = orgFileName.lastIndexOf("/");
			if (lastSlashPos!=-1) {
		          orgFileName = orgFileName.substring(lastSlashPos+1);
		    }
			
			long lFileId = ArchiveServices.AddFileToProcess(processId, activityId, docClassName,
						description, hmMapping, bNewVersion, uploader, tempFileLocation, orgFileName, bOnlyDT, bExecuteActions);
			
			// A result of -1 from AddFileToProcess signals failure; on success the version and
			// comment are looked up again by the new id.
			if(lFileId != -1) {
				jsObj = new JSONObject();
				jsObj.put("success", true);
				jsObj.put("fileId", lFileId);
				jsObj.put("version", ArchiveServices.GetVersionForFile(String.valueOf(lFileId)));
				jsObj.put("comment", ArchiveServices.GetCommentForFile(String.valueOf(lFileId)));
				jsObj.put("orgFileName", orgFileName);
				
			} else {
				jsObj = new JSONObject();
				jsObj.put("success", false);
				jsObj.put("fileId", lFileId);
				jsObj.put("error", String.valueOf("Zapisywanie pliku w procesie nie powiod" +'\u0142'+ "o si" +'\u0119'+"."));
				jsObj.put("version", "0");
				jsObj.put("comment", "");
				jsObj.put("orgFileName", orgFileName);
			}
			response.setContentType("text/html;charset=UTF-8");
			printWriter = response.getWriter();
			printWriter.println(jsObj.toString());
		} catch (Exception ex) {
			log.error(ex.getMessage(),ex);
			response.setContentType("text/html;charset=UTF-8");
			if(printWriter == null) {
				printWriter = response.getWriter();
			}
			try {
				// The error reply has the same keys as a normal failure, with fileId -1 and the
				// exception message as error.
				jsObj = new JSONObject();
				jsObj.put("success", false);
				jsObj.put("fileId", -1);
				jsObj.put("error", ex.getMessage());
				jsObj.put("version", "0");
				jsObj.put("comment", "");
				jsObj.put("orgFileName", orgFileName);
				printWriter = response.getWriter();
				printWriter.print(jsObj.toString());	
			} catch(IOException ex2) {
				log.error(ex2.getMessage(),ex);
			} catch(JSONException ex3) {
				log.error(ex3.getMessage(),ex);
			}
		} finally {
			if(printWriter != null) {
				printWriter.close();
			}
			// Deleting the DiskFileItem removes its temporary file, whether or not attaching
			// succeeded.
			if(file != null) {
				file.delete();
			}
		}
	}
}
