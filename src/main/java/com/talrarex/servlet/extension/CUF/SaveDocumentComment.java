/*
 * Saves a comment for a document identified by "fileId" and answers with JSON carrying "success"
 * and "message". doPost forwards to doGet. A non-numeric id raises CUFException, whose message is
 * returned. Other exceptions are logged and replaced by a generic message. The reply is built in
 * the finally block, so one is written on every path.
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

public class SaveDocumentComment extends HttpServlet {

	public static Logger log = Logger.getLogger(SaveDocumentComment.class);

	private static final long serialVersionUID = 1L;

	public SaveDocumentComment() {
		super();
	}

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
		log.trace("************************* SaveDocumentComment Servlet ****************************");

		PrintWriter printWriter = null;
		JSONObject jsObj = null;
		boolean bSuccess = false;
		String answerMessage = "";

		try {
			String fileId = request.getParameter("fileId");
			String comment = request.getParameter("comment");
			
			//=================================================
			//SPRAWDZAMY POPRAWNOSC PRZEKAZYWANYCH DANYCH
			//=================================================
			try {
				// Only the id format is checked. The parsed number is discarded, and a null id
				// also fails here. The comment text is passed on without any check.
				Long.parseLong(fileId);
			} catch (NumberFormatException e) {
				throw new CUFException("Podany identyfikator pliku nie jest wartoscia liczbowa");
			}
			
			//=================================================
			//ZAPISUJEMY KOMENTARZ DO DOKUMENTU
			//=================================================
			boolean bResult = ArchiveServices.SaveCommentForFile(fileId, comment);
			// A false result sends success false with an empty message. Only a true result is
			// logged, together with the id and comment text.
			if(bResult)
			{
				log.info("Do dokumentu o identyfikatorze " + fileId + " dodano komentarz tresci " + comment);
				bSuccess = true;
				answerMessage = "Dodano komentarz do dokumentu.";
			}
		} 
		catch (CUFException e) 
		{
			bSuccess = false;
			answerMessage = e.getMessage();
			log.warn(answerMessage);
		} 
		catch (Exception e) 
		{
			bSuccess = false;
			answerMessage = "Błąd podczas dodawania komentarza do dokumentów.";
			log.error(e.getMessage(), e);
		}
		finally
		{
			//przygotowanie odpowiedzi dla invokera ajaxowego
			try
			{
				// Built after both the success path and the failure paths, so the caller always
				// receives the same two keys.
				jsObj = new JSONObject();
				jsObj.put("success", bSuccess);
				jsObj.put("message", answerMessage);
				response.setContentType("text/html;charset=UTF-8");
				printWriter = response.getWriter();
				printWriter.println(jsObj.toString());
			}
			catch(Exception e)
			{
				log.error(e.getMessage(), e);
			}
			
			if(printWriter != null) printWriter.close();
		}
	}
}
