/*
 * Returns the comment stored for one archive file as JSON with "success" and "message", where
 * message carries the comment on success or an error text otherwise. The fileId must parse as a
 * long; a missing or non-numeric value, including null, is reported through the CUFException
 * branch with success false.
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

public class GetDocumentComment extends HttpServlet{
	
	public static Logger log = Logger.getLogger(GetDocumentComment.class);
	
	private static final long serialVersionUID = 1L;

	public void destroy() {
		super.destroy();
	}

	public void init() throws ServletException {
		super.init();
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		
		doGet(request, response);
	}
	
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		
		log.trace("************************* GetDocumentComment Servlet ****************************");
		
		PrintWriter printWriter = null;
		JSONObject jsObj = null;
		boolean bSuccess = false;
		String answerMessage = "";
		
		try {
			String fileId = request.getParameter("fileId");
			try{ 
				Long.parseLong(fileId); 
			}
			catch(NumberFormatException e) { 
				throw new CUFException("Podany identyfikator pliku nie jest wartoscia liczbowa");
			}
			
			// Once it passes the numeric check, the ID is passed on as the original string.
			answerMessage = ArchiveServices.GetCommentForFile(fileId);
			bSuccess = true;

		} catch (CUFException e) {
			bSuccess = false;
			answerMessage = e.getMessage();
			log.warn(answerMessage);
		} catch (Exception e) {
			bSuccess = false;
			answerMessage = "Błąd podczas pobierania komentarza dla dokumentów.";
			log.error(e.getMessage(), e);
		} finally {
			// Built in finally so a reply is written whatever the outcome.
			try{
				jsObj = new JSONObject();
				jsObj.put("success", bSuccess);
				jsObj.put("message", answerMessage);
				
				response.setContentType("application/json;charset=UTF-8");
				printWriter = response.getWriter();
				printWriter.println(jsObj.toString());
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
			
			if(printWriter != null) {
				printWriter.close();
			}
		}
		
	}
}
