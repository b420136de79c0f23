/*
 * Returns the audit types from AuditTypes.getIdNamePairs as a JSON array of {auditTypeId,
 * auditTypeName} objects, and handles GET the same way as POST.
 */
package com.valdador.pwfl.audit.servlet;

import com.valdador.pwfl.audit.util.AuditTypes;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetAuditTypes extends HttpServlet {
	
	public static Logger log = Logger.getLogger(GetAuditTypes.class);
	
	private static final long serialVersionUID = 1L;
	
	public GetAuditTypes() {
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
		
	    PrintWriter printWriter = null;
	    JSONArray jsonAuditTypes = null;	    
	    
	    log.trace("************************* GetAuditTypes Servlet ****************************");
		    
		try {
			jsonAuditTypes = new JSONArray();
			HashMap<String, String> auditTypes = AuditTypes.getIdNamePairs();
			Set<String> setKeys = auditTypes.keySet();
			// Entries follow HashMap key order, so the order of the array is not fixed, and a
			// client that needs the types sorted must sort them itself.
			for(String key : setKeys) {
			    JSONObject jsonAuditType = new JSONObject();
			    jsonAuditType.put("auditTypeId", key);
			    jsonAuditType.put("auditTypeName", auditTypes.get(key));
			    jsonAuditTypes.put(jsonAuditType);
			}						
		} 
		catch(Exception e) {			
			log.error(e.getMessage(), e);
		}
		finally {
	    	// The array is written even after an error. A failure before the loop gives an empty
	    	// array with no error status, and a failure during the loop gives the objects added so
	    	// far.
	    	try {			
    			response.setContentType("application/json;charset=UTF-8");
    			printWriter = response.getWriter();
    			printWriter.print(jsonAuditTypes);
	    	} 
	    	catch(Exception e) {
				log.error(e.getMessage(), e);
			}
			if(printWriter != null) {
				printWriter.close();
			}
	    }
	}
	
}
