/*
 * Servlet that detaches an archived file from a workflow process and reports the outcome as an
 * ExtJS-style JSON store. Both GET and POST end in doGet. It reads the process, task and file ids,
 * optionally checks the session user's detach rights, and calls the file service. It then reads
 * back the file's document class name and returns it as the success message. Validation failures
 * raise CUFException, whose text goes to the client, while any other exception is replaced by a
 * generic message; in every case the finally block tries to write a JSON reply with a success flag
 * and message.
 */
package com.talrarex.servlet.extension.CUF;

import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.CUF.util.extension.DocumentAuthorization;
import com.talrarex.util.Tools;
import com.talrarex.util.json.extjs.gson.GsonCustomUtils;
import com.talrarex.util.json.extjs.objects.JsonStore;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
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

public class DetachDocumentFromProcess extends HttpServlet {
	public static Logger log = Logger.getLogger(DetachDocumentFromProcess.class);
	private static final long serialVersionUID = 1L;

	@Override
	public void destroy() {
		super.destroy();
	} 
	
	@Override
	public void init() throws ServletException {
		super.init();
	}
	
	@Override
	public void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}
	
	/**
	 * Boolean.valueOf yields true only for "true" in any letter case; null or any other text
	 * yields false, as does the catch.
	 */
	private boolean readBoolean(String str) {
		try {
			return Boolean.valueOf(str);
		} catch(Exception e) {
			log.warn(e);
		}
		return false;
	}
	
    @Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        log.trace("************************* DettachDocumentFromProcess Servlet ****************************");
        
        PrintWriter printWriter = null;
        JsonStore jsonStore = null;
    	GsonCustomUtils gsonCustomUtils = null;
    	boolean bSuccess=false;
    	String answerMessage="";
    	
        try {
        	String sProcessId = request.getParameter("sProcessId");
        	String sActivityId = request.getParameter("sActivityId");
        	String sFileId = request.getParameter("sFileId");
        	
        	String sCheckRights = request.getParameter("checkRights");
        	// The rights check runs when the client asks for it or when the
        	// IGNORE_RIGHTS_FROM_CLIENT system parameter is true. For example, checkRights=no with
        	// that parameter set still runs the check.
        	boolean checkRights = readBoolean(sCheckRights)
        			|| SystemProperties.getBoolean(DefinedSystemParameter.IGNORE_RIGHTS_FROM_CLIENT);
        	
			// Process and task ids are both required here, but only the process id is passed to
			// the file service below.
			if(Tools.isNullOrEmpty(sProcessId) || Tools.isNullOrEmpty(sActivityId)){
				throw new CUFException("Brak informacji o identyfikatrze procesu lub zadania.");
			}     
	      
			long fileId;
			// A missing sFileId also makes parseLong throw NumberFormatException, so absent and
			// non-numeric ids get the same message.
			try{
				fileId = Long.parseLong(sFileId);
			}catch(NumberFormatException e){
				throw new CUFException("Podany identyfikator pliku nie jest wartością liczbową.");
			}			
	        // The user name comes from the HTTP session, not from a request parameter, and is null
	        // if the session has no such attribute; it is used only by the rights check.
	        String userName = (String)request.getSession().getAttribute("username");
	        
	        // sprawdzenie uprawnien
	        if(checkRights) {
	        	boolean hasRights = DocumentAuthorization.checkDetachRights(fileId, userName);
	    		if(!hasRights) {
	    			// The literal "noRights" is sent to the client unchanged as the message.
	    			throw new CUFException("noRights");
	    		}
	        }
        
	    	FileService fs = ServiceFactory.getFileService();
	    	// bSuccess is set only after the detach returns. If the lookup that follows throws,
	    	// the generic catch resets it to false even though the detach has already been done.
	    	fs.detachFileFromProcess(fileId, sProcessId);
	    	
	    	log.info("Odłączono dokument o identyfikatorze "+sFileId+" od procesu o identyfikatorze " + sProcessId);
	    	bSuccess = true;
	    	// Only the documentClass relation is requested, and its name becomes the success
	    	// message.
	    	WfFile f = fs.getFile(fileId, new String[] { "documentClass" });
	    	answerMessage = f.getDocumentClass().getName();
        }catch(CUFException e){
        	bSuccess = false;
        	answerMessage = e.getMessage();
        	log.warn(answerMessage);
        }catch(Exception e){
        	bSuccess = false;
        	answerMessage = "Błąd podczas odłączania dokumentu od procesu.";
        	log.error(e.getMessage(), e);
        }finally {
        	// This runs on every path, so the client receives the flag and message set by
        	// whichever branch ran; a failure while serializing or writing is only logged.
        	try{
            	jsonStore= new JsonStore();
        		jsonStore.setSuccess(bSuccess);
        		jsonStore.setMessage(answerMessage);            		

            	gsonCustomUtils = new GsonCustomUtils();
            	
            	String sJsonData = gsonCustomUtils.getJsonForExtJsonStore(jsonStore);
            	response.setContentType("application/json;charset=UTF-8");
            	printWriter = response.getWriter();
            	printWriter.print(sJsonData);
            }catch(Exception e){
            	log.error(e.getMessage(), e);
            }
            // The writer is closed only when getWriter succeeded.
            if(printWriter != null){
            	printWriter.close(); 
            }
        }
    }
 
}
