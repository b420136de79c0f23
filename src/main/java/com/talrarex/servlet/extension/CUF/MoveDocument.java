/*
 * Moves a stored document into another document class and always answers with JSON carrying
 * "success" and "message". doGet forwards to doPost. The file id must parse as a long and a
 * destination class name must be given. Failed checks raise CUFException, whose message is
 * returned to the caller, while any other exception is logged and replaced by a generic message.
 * The response is written in the finally block, so it is sent on every path.
 */
package com.talrarex.servlet.extension.CUF;

import com.talrarex.CUF.util.extension.ArchiveServices;
import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.util.Tools;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class MoveDocument extends HttpServlet {

	public static Logger log = Logger.getLogger(MoveDocument.class);

	private static final long serialVersionUID = 1L;

	public MoveDocument() {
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
		log.trace("************************* MoveDocument Servlet ****************************");

		PrintWriter printWriter = null;
		JSONObject jsObj = null;
		boolean bSuccess = false;
		String answerMessage = "";

		try {
			String sFileId = request.getParameter("fileId");
			String sDestDocClassName = request.getParameter("destDocClassName");
			String sCopyIndexes = request.getParameter("copyIndexes");
			String sExecuteAddActions = request.getParameter("executeAddActions");
			boolean bCopyIndexes = false;
			boolean bExecuteAddActions = true;
			
			//=================================================
			//SPRAWDZAMY POPRAWNOSC DANYCH POWIAZANYCH Z PLIKIEM
			//=================================================
			try {
				// This only checks the format. The parsed value is discarded and the original
				// string is passed on. A null id also throws NumberFormatException, so it gets the
				// same message.
				Long.parseLong(sFileId);
			} catch (NumberFormatException e) {
				throw new CUFException("Podany identyfikator pliku nie jest wartoscia liczbowa");
			}
			if (Tools.isNullOrEmpty(sDestDocClassName)) {
				throw new CUFException("Nie podano nazwy docelowej klasy dokumentow");
			}
			
			//========================================================
			//SPRAWDZAMY POZOSTALE WARTOSCI PRZEKAZYWANE DO FUNKCJONALNOSCI
			//========================================================
			if (sCopyIndexes != null && sCopyIndexes.equalsIgnoreCase("true")) {
				bCopyIndexes = true;				
			}
			if (sExecuteAddActions != null && sExecuteAddActions.equalsIgnoreCase("false")) {
				bExecuteAddActions = false;
			}
		
			//=================================================
			//PRZENOSIMY DOKUMENT DO DOCELOWEJ KLASY
			//=================================================
			boolean res = ArchiveServices.MoveDocumentBetweenDocClasses(sFileId,sDestDocClassName,bCopyIndexes,bExecuteAddActions);
			// A false result leaves success false and the message empty, with no exception.
			if(res)
			{
				bSuccess = true;
				answerMessage = "ok";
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
			answerMessage = "Błąd podczas przenoszenia dokumentów.";
			log.error(e.getMessage(), e);
		}
		finally
		{
			//przygotowanie odpowiedzi dla invokera ajaxowego
			try
			{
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
