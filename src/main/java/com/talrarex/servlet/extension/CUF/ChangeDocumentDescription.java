/*
 * Changes the stored description of one archived file and answers with a JSON object holding
 * success and message. doPost checks the fileId and description parameters and calls
 * ArchiveServices.ChangeDescriptionForFile. It always writes the reply from finally, sent with a
 * text/html content type.
 */
package com.talrarex.servlet.extension.CUF;

import com.talrarex.CUF.util.extension.ArchiveServices;
import com.talrarex.CUF.util.extension.CUFException;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class ChangeDocumentDescription extends HttpServlet {

	public static Logger log = Logger.getLogger(ChangeDocumentDescription.class);
	private static final long serialVersionUID = 1L;	

    public ChangeDocumentDescription() {
        super();
        
    }

	public void destroy() {
		super.destroy(); 		
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doPost(request, response);
	}
	
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		log.trace("************************* ChangeDocumentDescription Servlet ****************************");
		PrintWriter printWriter = null;
		JSONObject jsObj = null;
		boolean bSuccess = false;
		String answerMessage = ""; 
		String sFileId = null;
		String sDescription = null;
        try {
        	sFileId=request.getParameter("fileId");
        	sDescription=request.getParameter("description");
        	
        	try {
        		// The parsed number is discarded, so the call only checks that fileId is numeric;
        		// a missing fileId also throws NumberFormatException and gets the same message.
        		Long.parseLong(sFileId);        		
        	}
        	catch ( NumberFormatException nfe) {
        		throw new CUFException ("Podany identyfikator pliku nie jest wartoscia liczbowa");
        	}
        	
        	//change description of the file
        	if (sDescription==null) {
        		throw new CUFException("Nie podano opisu pliku");
        	}
        	boolean res = ArchiveServices.ChangeDescriptionForFile(sFileId, sDescription);
        	// When the archive call returns false, success stays false and the message stays
        	// empty.
        	if (res) {
        		log.info("Zmieniono opis dokumentu o identyfikatorze "+sFileId);
        		answerMessage = "Zmieniono opis dokumentu.";
        		bSuccess=true;
        	}
        				
        }
        catch (CUFException cufe){ 
        	// Validation failures send their own message to the client and are logged as warnings;
        	// any other exception gets a fixed message and a full error log.
        	bSuccess=false;
        	answerMessage = cufe.getMessage();
			log.warn(answerMessage);
        }
        catch (Exception e) { 
        	bSuccess=false;
        	answerMessage = "B\u0142\u0105d podczas zmiany opisu dokumentu."; 
    		log.error(e.getMessage(), e);
        }
        finally {
        	try {
        		jsObj = new JSONObject();
        		jsObj.put("success", bSuccess);
        		jsObj.put("message", answerMessage);        		
    			response.setContentType("text/html;charset=UTF-8");
    			printWriter = response.getWriter();
    			printWriter.println(jsObj.toString());
        	}
        	catch (Exception e2) {
        		log.error(e2.getMessage(), e2);
        	}
    		if (printWriter != null) {
    			printWriter.close();
    		}
		    
		}
	}	
}
