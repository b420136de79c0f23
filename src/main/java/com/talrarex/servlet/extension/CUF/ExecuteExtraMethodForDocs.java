/*
 * Turns a comma-separated list of file IDs into archive documents and passes them, with the
 * processId and activityId request parameters, to a method named ExecuteExtraMethodForDocs on the
 * class named by the extraFuncClass parameter, invoked through PlusClassLoader.executeClassMethod.
 * IDs that are not numeric or match no document are logged and skipped, so the method can receive
 * fewer documents than requested, or none at all. The reply is always a JSON object with a single
 * success flag, written in the finally block, and it is true only when the invoked method returns
 * true.
 */
package com.talrarex.servlet.extension.CUF;

import com.talrarex.CUF.util.extension.ArchiveServices;
import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.CUF.util.objects.PlusWorkflowDocument;
import com.talrarex.util.Tools;
import com.talrarex.util.classLoader.PlusClassLoader;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class ExecuteExtraMethodForDocs extends HttpServlet{
	
	public static Logger log = Logger.getLogger(ExecuteExtraMethodForDocs.class);
	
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
		
		log.trace("************************* ExecuteExtraMethodForDocs Servlet ****************************");
		
		PrintWriter printWriter = null;
		JSONObject jsObj = null;
		boolean bSuccess = false;
		
		ArrayList<PlusWorkflowDocument> plusWorkflowDocumentsList = null;
		PlusClassLoader plusClassLoader = null;
		Object[] oMethodArgs = null;
		Class<?>[] cMethodArgs = null;
		
		// The method name is fixed; only the class it is looked up on varies per request.
		String extraFuncMethodName = "ExecuteExtraMethodForDocs";
		boolean bResult = false;
		
		try {
			plusWorkflowDocumentsList = new ArrayList<PlusWorkflowDocument>();
			
			String processId = request.getParameter("processId");
			String activityId = request.getParameter("activityId");
			String fileIds = request.getParameter("fileIds");
			String extraFuncClass = request.getParameter("extraFuncClass");
			if(!Tools.isNullOrEmpty(fileIds)) {
				
				String[] fileIdsTab = fileIds.split(",");
				log.info("Wybrano " + fileIdsTab.length + " dokumentow");
				// Each ID gets its own try block so one bad entry does not stop the rest; for
				// "12,abc,40" a warning is logged for "abc" and the loop goes on with 40.
				for(String fileId : fileIdsTab) {
					try {
						try{ 
							// Parsing only validates the text, and the original string is what
							// GetDocument receives; a padded entry such as " 40" fails this check.
							Long.parseLong(fileId); 
						}
						catch(NumberFormatException e) { 
							throw new CUFException("Podany identyfikator pliku nie jest wartoscia liczbowa");
						}
						PlusWorkflowDocument plusworkflowDocument = ArchiveServices.GetDocument(fileId);
						if(plusworkflowDocument == null) {
							throw new CUFException("W systemie nie istnieje dokument o identyfikatorze " + fileId);
						}
						plusWorkflowDocumentsList.add(plusworkflowDocument);
					} catch (CUFException e) {
						log.warn(e.getMessage());
					} catch (Exception e) {
						log.error(e.getMessage(), e);
					}
				}
			}
			else {
				log.info("Nie wybrano zadnych dokumentow");
			}
			
			
			plusClassLoader = new PlusClassLoader();
			oMethodArgs = new Object[3];
			oMethodArgs[0] = processId;
			oMethodArgs[1] = activityId;
			oMethodArgs[2] = plusWorkflowDocumentsList;
			
			// Parameter types are given in the same order as oMethodArgs, with the list declared
			// as ArrayList rather than List.
			cMethodArgs = new Class<?>[3];
			cMethodArgs[0] = String.class;
			cMethodArgs[1] = String.class;
			cMethodArgs[2] = ArrayList.class;
			
			try {
				log.info("Wywolanie funkcji " + extraFuncMethodName + " z klasy " + extraFuncClass);
				// This is an unboxing cast, so a null or non-Boolean return throws here, is caught
				// below, and leaves bResult false.
				bResult = (boolean)plusClassLoader.executeClassMethod(extraFuncClass, extraFuncMethodName, oMethodArgs, cMethodArgs);
			} catch (Exception e) {
				log.warn("Blad w definicji klasy, metody lub brak definicji dla funkcji " + extraFuncMethodName);
			}
			
			if(bResult) {
				log.info("Poprawnie wykonano funkcje z klasy " + extraFuncClass + " dla dokumentow");
				bSuccess = true;
			}			
			else {
				log.info("Wystapil blad podczas wywolywania funkcji z klasy " + extraFuncClass + " dla dokumentow");
			}

		} catch(Exception ex) {
			log.error(ex.getMessage(), ex);
		} finally {
			// Runs after both success and failure so the client always gets a reply.
			try{
				jsObj = new JSONObject();
				jsObj.put("success", bSuccess);
								
				response.setContentType("text/html;charset=UTF-8");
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
