/*
 * Returns the full record of one audit as JSON. It reads the auditId parameter, loads the Audit
 * through the AuditService, and builds a mainInfo object of header fields plus a detailsInfo array
 * of translated parameter names and their values. AuditDetails, chosen by the audit's type, splits
 * the stored parameter string back into AuditParam entries. GET is handled like POST, and the
 * reply written in the finally block has the shape {success, auditDetails}, with success false
 * when any step throws.
 */
package com.valdador.pwfl.audit.servlet;

import com.valdador.pwfl.audit.Audit;
import com.valdador.pwfl.audit.AuditParam;
import com.valdador.pwfl.audit.detail.AuditDetails;
import com.valdador.pwfl.audit.service.AuditService;
import com.valdador.pwfl.audit.util.AuditServiceFactory;
import com.valdador.pwfl.audit.util.AuditTools;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.i18n.MessageHelper;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.context.i18n.LocaleContextHolder;

public class GetAuditDetails extends HttpServlet {

	public static Logger log = Logger.getLogger(GetAuditDetails.class);
	
	private static final long serialVersionUID = 1L;

	public GetAuditDetails() {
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
		JSONObject jsonAnswer = null;
		JSONObject jsonAuditDetails = null;
		JSONObject jsonMainInfo = null; 
		JSONArray jsonDetailsInfo = null;
		boolean bSuccess = false;
		String auditId = null;
		long lAuditId = 0;
		AuditService auditService = null;
		AuditDetails auditDetails = null;
		
	    log.trace("************************* GetAuditDetails Servlet ****************************");
	    
	    try {
	    	
	    	jsonAuditDetails = new JSONObject();
	    	jsonMainInfo = new JSONObject();
	    	jsonDetailsInfo = new JSONArray();	    	
	    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    	// The locale comes from Spring's LocaleContextHolder for the current thread and
	    	// controls how the audit type and parameter names are translated.
	    	Locale locale = LocaleContextHolder.getLocale(); 
	    	auditId = request.getParameter("auditId");
	    	// A missing or non-numeric auditId makes Long.valueOf throw, and the request then ends
	    	// in a reply with success false.
	    	lAuditId = Long.valueOf(auditId);
	    	
	    	auditService = AuditServiceFactory.getAuditService();
		    Audit audit = auditService.getAudit(lAuditId);
		    
		    jsonMainInfo.put("userName", AuditTools.getUserRealName(audit.getUserId()));
		    jsonMainInfo.put("auditType", MessageHelper.getOptionalMessage(audit.getAuditType(), locale));
		    jsonMainInfo.put("ipAddress", audit.getIpAddress());
		    jsonMainInfo.put("threadId", audit.getThreadId());
		    // Start and stop values are read as epoch milliseconds and printed as yyyy-MM-dd
		    // HH:mm:ss in the server's default time zone.
		    jsonMainInfo.put("auditStarted", sdf.format(new Date(audit.getAuditStarted())));
		    jsonMainInfo.put("auditStopped", sdf.format(new Date(audit.getAuditStopped())));
		    jsonMainInfo.put("auditDuration", AuditTools.getDurationValue(audit.getAuditDuration()));
		    jsonMainInfo.put("auditSuccess", audit.isAuditSuccess());
		    jsonAuditDetails.put("mainInfo", jsonMainInfo);
		    
		    // The audit's type selects how AuditDetails splits the stored parameter string into
		    // name and value pairs.
		    auditDetails = new AuditDetails(AuditTypes.valueOf(audit.getAuditType()));
		    List<AuditParam> auditParams = auditDetails.decompose(audit.getAuditParams());				    
		    for(AuditParam auditParam : auditParams) {				    	

		    	JSONObject jsonAuditParam = new JSONObject();	    	
		    	jsonAuditParam.put("paramName", MessageHelper.getOptionalMessage(auditParam.getParamName(), locale));
		    	jsonAuditParam.put("paramValue", auditParam.getParamValue());
		    	jsonDetailsInfo.put(jsonAuditParam);		    				    	
		    }		    
		    jsonAuditDetails.put("detailsInfo", jsonDetailsInfo);
	    	
	    	bSuccess = true;
	    } 
	    catch(Exception e) {			
			log.error(e.getMessage(), e);
		}
	    finally {
	    	// If the main block failed part-way, auditDetails holds whatever was filled in before
	    	// the exception, next to success false.
	    	try {
	    		jsonAnswer =  new JSONObject();
				jsonAnswer.put("success", bSuccess);
				jsonAnswer.put("auditDetails", jsonAuditDetails);
				
    			response.setContentType("application/json;charset=UTF-8");
    			printWriter = response.getWriter();
    			printWriter.print(jsonAnswer);
	    	} 
	    	catch(Exception e) {
				log.error(e.getMessage(), e);
			}
			// The writer is closed even when printing failed, provided it was obtained.
			if(printWriter != null) {
				printWriter.close();
			}
	    }
	}
	
}
