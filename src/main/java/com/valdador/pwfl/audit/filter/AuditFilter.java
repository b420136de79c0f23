/*
 * Servlet filter that records an audit entry around each request it sees. It derives a short URL
 * name from the servlet path or request URI, looks it up in AuditUrls and asks AuditCreator for an
 * Audit. With an Audit, it stores the request parameters, times the rest of the chain, then merges
 * the outcome, any extra parameter and any entry the handler left in the "audit" request attribute
 * before logging. Without one, only a handler-built entry is logged. The three patterns are static
 * and set in init, so init has to run before doFilter.
 */
package com.valdador.pwfl.audit.filter;

import com.valdador.pwfl.audit.Audit;
import com.valdador.pwfl.audit.request.AuditCreator;
import com.valdador.pwfl.audit.request.AuditRequestWrapper;
import com.valdador.pwfl.audit.request.RequestParamsAnalyzer;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.audit.util.AuditUrls;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class AuditFilter implements Filter {

	public static Logger log = Logger.getLogger(AuditFilter.class);
	/**
	 * Static and assigned in init, so all instances share the last compiled patterns, and a
	 * doFilter before init fails on a null pattern.
	 */
	private static Pattern actionPattern;
	private static Pattern restPattern;
	private static Pattern customServletPattern;
	/**
	 * Returned by getAuditUrlName when no pattern matches; it goes to AuditUrls.getByUrl like any
	 * other name.
	 */
	private final String DEFAULT_URL = "NONE";
	/**
	 * Compared case-sensitively with the X-Requested-With header in isXHR.
	 */
	private final String XHR_HEADER = "XMLHttpRequest"; 

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {		
		actionPattern = Pattern.compile("^/(.*)(.do)$");
		restPattern = Pattern.compile("api/(.+?)\\z");
		customServletPattern = Pattern.compile("/(.+?)(.customServlet)$");
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		HttpServletRequest req = (HttpServletRequest) request;
		String url = getAuditUrlName(req.getServletPath(), req.getRequestURI());
		AuditUrls auditUrl = AuditUrls.getByUrl(url);
		// This same object is passed down the chain, so the attributes the handler sets
		// ("auditSuccess", "auditExtraParam", "audit", "activitiesSearch") are read back from it
		// afterwards.
		HttpServletRequest auditRequest = getRequestForAnalyze(req);
		AuditCreator auditCreator = new AuditCreator();
		Audit audit = auditCreator.createAudit(auditRequest, auditUrl);
		// A null audit means this URL is not audited: the request is written only when its handler
		// builds an entry (request attribute "audit"), timed from here.
		if (audit == null) {
			long started = System.currentTimeMillis();
			try {
				chain.doFilter(auditRequest, response);
			} finally {
				// Runs in finally, so a handler entry is still written when the chain throws; the
				// exception then propagates.
				logHandlerAudit(auditRequest, started);
			}
			return;
		}
		// Set right after stop on the normal path, so finally can tell a failure in the chain or
		// in stop from a completed call.
		boolean auditStopped = false;
		// Parameters are read before the chain runs, so they describe the incoming request.
		audit.setAuditParams(getAuditParamsString(auditRequest));
		audit.start();	
		try {
			chain.doFilter(auditRequest, response);
			audit.stop();
			auditStopped = true;
			audit.setAuditSuccess(buildAuditSuccess(auditRequest));
			addExtraParam(audit, buildAuditExtraParam(auditRequest));
			// The handler's parameters are joined after the extra parameter, so they come last;
			// verifyAuditType runs after this so it sees the type the handler set.
			joinHandlerAudit(audit, auditRequest);
			verifyAuditType(audit, auditRequest);
		} 
		finally {
			// Reached when the chain or stop throws: the entry is closed and marked failed, logged
			// below, and the exception still propagates.
			if (!auditStopped) {
				audit.stop();
				audit.setAuditSuccess(false);
			}
	    	// Logging failures are caught so they cannot replace an exception already leaving the
	    	// chain.
	    	try {
	    		if (shouldLogAudit(audit, (HttpServletResponse)response)) {			
					audit.log();
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
	}

	@Override
	public void destroy() {
		
	}
	
	/**
	 * Tries three forms in order and returns the first hit: servlet path "/admin/Users.do" gives
	 * "admin/Users"; URI "/ctx/api/calendar/user/7" gives "calendar/user" after
	 * formatRestAuditUrl; servlet path "/report.customServlet" gives "report"; anything else gives
	 * DEFAULT_URL.
	 */
	private String getAuditUrlName(String servletPath, String requestUri) {
		Matcher actionMatcher = actionPattern.matcher(servletPath);
		if(actionMatcher.matches()) {
			return actionMatcher.group(1);
		}	
		Matcher restMatcher = restPattern.matcher(requestUri);
		if(restMatcher.find()) {
			return formatRestAuditUrl(restMatcher.group(1));
		}
		Matcher customServletMatcher = customServletPattern.matcher(servletPath);
		if(customServletMatcher.find()) {
			return customServletMatcher.group(1);
		}
		return DEFAULT_URL;		
	}
	
	/**
	 * Example: "plugin/com.valdador.plugin-x/items/42" first drops "/42", then drops the
	 * "com.valdador.plugin-x/" segment, giving "plugin/items"; numeric segments inside the path
	 * go too ("calendar/user/7/share/3" gives "calendar/user/share").
	 */
	private String formatRestAuditUrl(String auditUrl) {
		// The digit group may be empty, so a lone trailing slash is dropped as well: "users/"
		// gives "users".
		String formattedAuditUrl = auditUrl.replaceAll("/\\d+(?=/)", "").replaceAll("/(\\d)*\\z","");
		formattedAuditUrl = formattedAuditUrl.replaceAll("com.valdador.plugin-(.+?)/", "");
		formattedAuditUrl = formattedAuditUrl.replaceAll("/com.suncode.plugin-(.+?)\\z", "");
		return formattedAuditUrl;
	}
		
	/**
	 * XHR requests go down the chain unwrapped; all others are wrapped in AuditRequestWrapper,
	 * which then serves both parameter analysis and the chain.
	 */
	private HttpServletRequest getRequestForAnalyze(HttpServletRequest req) {	
		if (isXHR(req)) {
			return req; 
		}
		return new AuditRequestWrapper(req);
	}
	
	private boolean isXHR(HttpServletRequest request) {		
		String header = request.getHeader("X-Requested-With");
		return header != null && XHR_HEADER.compareTo(header) == 0;
	}
	
	/**
	 * Multipart bodies and ordinary parameters are read by different analyzer calls. On an
	 * exception it returns what it had: "" if reading failed, or the unformatted string if only
	 * format failed.
	 */
	private String getAuditParamsString(HttpServletRequest request) {
		String auditParamsString = "";
		try {			
			RequestParamsAnalyzer analyzer = new RequestParamsAnalyzer();
			if (ServletFileUpload.isMultipartContent(request)) {				
				auditParamsString = analyzer.getMultipartEnctypeParamsString(request);
			} 
			else {			
				auditParamsString = analyzer.getApplicationEnctypeParamsString(request);
			}					
			auditParamsString = analyzer.format(auditParamsString);
		} 
		catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return auditParamsString;
	}

	/**
	 * A missing "auditSuccess" attribute counts as failure.
	 */
	private boolean buildAuditSuccess(HttpServletRequest auditRequest) {
		Object auditSuccessAttr = auditRequest.getAttribute("auditSuccess");
		return (auditSuccessAttr != null) ? (Boolean)auditSuccessAttr : false;
	}
	
	private String buildAuditExtraParam(HttpServletRequest auditRequest) {
		Object auditExtraParam = auditRequest.getAttribute("auditExtraParam");	
		return (auditExtraParam != null) ? (String)auditExtraParam : "";
	}
	
	private void addExtraParam(Audit audit, String extraParam) {
		if (StringUtils.isBlank(audit.getAuditParams())) {
			audit.setAuditParams(extraParam);
		}
		else {
			audit.setAuditParams(audit.getAuditParams().concat("@AUDIT_PARAM@").concat(extraParam));
		}
	}
	
	/**
	 * The entry that the handler built (request attribute "audit", AuditBuilder) gives the row its
	 * type, outcome and parameters, after the request's own.
	 */
	private void joinHandlerAudit(Audit audit, HttpServletRequest auditRequest) {
		Object handlerAudit = auditRequest.getAttribute("audit");
		if (handlerAudit instanceof Audit) {
			Audit built = (Audit) handlerAudit;
			// AuditTypes.valueOf throws on an unknown or null name; the exception leaves doFilter
			// after stop has run, so finally logs the entry without marking it failed.
			audit.changeAuditType(AuditTypes.valueOf(built.getAuditType()));
			audit.setAuditSuccess(built.isAuditSuccess());
			addExtraParam(audit, StringUtils.defaultString(built.getAuditParams()));
		}
	}

	/** Writes the handler's entry of a request that AuditUrls does not name, with its address and time. */
	private void logHandlerAudit(HttpServletRequest auditRequest, long started) {
		Object handlerAudit = auditRequest.getAttribute("audit");
		if (handlerAudit instanceof Audit) {
			Audit audit = (Audit) handlerAudit;
			audit.setIpAddress(StringUtils.defaultString(auditRequest.getRemoteAddr()));
			// The handler entry's start is set to the filter's time before stop, so its timing
			// spans the whole chain.
			audit.setAuditStarted(started);
			audit.stop();
			try {
				audit.log();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Only AUDIT_SEARCH_PROCESSES is refined: an "activitiesSearch" attribute equal to "true" in
	 * any case turns it into AUDIT_SEARCH_ACTIVITIES. Any exception, such as an unknown type name,
	 * is logged and the type stays.
	 */
	private void verifyAuditType(Audit audit, HttpServletRequest request) {
		try {					
			switch (AuditTypes.valueOf(audit.getAuditType())) {
				case AUDIT_SEARCH_PROCESSES:
					String activitiesSearch = (String)request.getAttribute("activitiesSearch");
					if(activitiesSearch != null && activitiesSearch.equalsIgnoreCase("TRUE")) {				
						audit.changeAuditType(AuditTypes.AUDIT_SEARCH_ACTIVITIES);
					}
					break;
				default:
					break;			
			}	
		} 
		catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Auto-logout entries are written only when the response status is 401 (SC_UNAUTHORIZED);
	 * every other type is written.
	 */
	private boolean shouldLogAudit(Audit audit, HttpServletResponse response) {
		if (isAutoLogoutAudit(audit)) {
			return response.getStatus() == HttpServletResponse.SC_UNAUTHORIZED;
		} 
		return true;
	}
	
	private boolean isAutoLogoutAudit(Audit audit) {		
		return AuditTypes.getByName(audit.getAuditType()).equals(AuditTypes.AUDIT_AUTO_LOG_OUT);			
	}	
}
