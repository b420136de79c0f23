/*
 * Returns one page of audits as JSON for a grid that can be sorted and filtered. It reads start,
 * limit, an optional sort descriptor and filter parameters, asks the AuditService for that page
 * and the total match count, and turns each Audit into a flat object of display strings. GET is
 * handled like POST, and the reply has the shape {audits, total}.
 */
package com.valdador.pwfl.audit.servlet;

import com.valdador.pwfl.audit.Audit;
import com.valdador.pwfl.audit.object.AuditFetchResult;
import com.valdador.pwfl.audit.object.FilterConfig;
import com.valdador.pwfl.audit.service.AuditService;
import com.valdador.pwfl.audit.util.AuditServiceFactory;
import com.valdador.pwfl.audit.util.AuditTools;
import com.valdador.pwfl.audit.util.AuditTypes;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetAudits extends HttpServlet {
	
	public static Logger log = Logger.getLogger(GetAudits.class);
	
	private static final long serialVersionUID = 1L;
	
	public GetAudits() {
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
	    JSONObject jsonAudit = null;
	    JSONObject jsonAnswer = null;
	    JSONArray jsonAudits = null;
	    JSONObject jsonSortInfo = null;
	    JSONArray jsonSort = null;
	    Audit audit = null;	    
	    long lCount = new Long(0);
	    SimpleDateFormat sdf = null;
		String sortInfo = null;	   
		String start = null;	
		String limit = null;
		// Without a sort parameter the list is ordered by auditStarted, newest first.
		String orderBy = "auditStarted";
		String sortDirection = "DESC";
		boolean bAsc = false;
		int iStart = 0;
		int iLimit = 0;
		AuditService auditService = null;
		AuditFetchResult auditFetchResult = null;
		FilterConfig filterConfig = null;
	    
	    log.trace("************************* GetAudits Servlet ****************************");
		    
		try {
			
			jsonAudits = new JSONArray();
			sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			
			sortInfo = request.getParameter("sort");
			start = request.getParameter("start");
			limit = request.getParameter("limit");			
			// start and limit are required, and a missing or non-numeric value throws
			// NumberFormatException, so the request ends with status 500 and an empty page.
			iStart = Integer.parseInt(start);
			iLimit = Integer.parseInt(limit);
			// The sort parameter is a JSON array and only its first entry is used; for example
			// [{"property":"ipAddress","direction":"ASC"}] gives orderBy ipAddress with bAsc true.
			if(sortInfo != null) {
				jsonSort = new JSONArray(sortInfo);
				jsonSortInfo = (JSONObject)jsonSort.get(0);
				orderBy = jsonSortInfo.getString("property");	
				sortDirection = jsonSortInfo.getString("direction");
			}
			// Any direction other than ASC, in any letter case, sorts in descending order.
			if(sortDirection.equalsIgnoreCase("ASC")) {
				bAsc = true;
			}
			
			filterConfig = AuditTools.buildFilterConfig(request);			
			auditService = AuditServiceFactory.getAuditService();
			auditFetchResult = auditService.getAudits(orderBy, bAsc, iStart, iLimit, filterConfig);
			// total is the count from the fetch result, not the size of this page, so it can be
			// larger than the number of rows returned here.
			lCount = auditFetchResult.getCount();
			for(Audit fetchedAudit : auditFetchResult.getAudits()) {
			    audit = fetchedAudit;
			    jsonAudit = new JSONObject();
			    jsonAudit.put("auditId", String.valueOf(audit.getId()));
			    jsonAudit.put("userId", String.valueOf(audit.getUserId()));
			    jsonAudit.put("ipAddress", String.valueOf(audit.getIpAddress()));
			    jsonAudit.put("threadId", String.valueOf(audit.getThreadId()));
			    // The type is sent as its translated name, not its stored id, unlike the other
			    // fields, which are plain string conversions.
			    jsonAudit.put("auditType", AuditTypes.getTranslatedAuditType(audit.getAuditType()));
			    jsonAudit.put("auditStarted", sdf.format(new Date(audit.getAuditStarted())));
			    jsonAudit.put("auditStopped", sdf.format(new Date(audit.getAuditStopped())));
			    jsonAudit.put("auditDuration", AuditTools.getDurationValue(audit.getAuditDuration()));
			    jsonAudit.put("auditSuccess", audit.isAuditSuccess());
			    jsonAudits.put(jsonAudit);
			}						
		} 
		catch(Exception e) {			
			log.error(e.getMessage(), e);
			// On failure the status becomes 500, but the finally block still writes a body holding
			// the rows built so far, with total 0 unless the count had already been read.
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		finally {
	    	try {		
    			jsonAnswer =  new JSONObject();			    			
				jsonAnswer.put("audits", jsonAudits);
				jsonAnswer.put("total", lCount);

    			response.setContentType("application/json;charset=UTF-8");
    			printWriter = response.getWriter();
    			printWriter.print(jsonAnswer);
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
