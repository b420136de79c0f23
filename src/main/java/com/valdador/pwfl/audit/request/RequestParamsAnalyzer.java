/*
 * Flattens the fields of an HTTP request into one string of name=value entries joined by the
 * @AUDIT_PARAM@ marker, and checks whether a named field has a non-blank value. Plain form
 * requests are read from the servlet parameter map. Multipart requests are parsed with Commons
 * FileUpload, which keeps only form fields and skips uploaded files. Each multipart method parses
 * the request again through getMultipartFormItems.
 */
package com.valdador.pwfl.audit.request;

import com.valdador.pwfl.audit.form.RequestParamsHandler;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class RequestParamsAnalyzer implements RequestParamsHandler {
	
	public static Logger log = Logger.getLogger(RequestParamsAnalyzer.class);
		
	/**
	 * Appends one entry per value, so a parameter a with values 1 and 2 gives
	 * a=1@AUDIT_PARAM@a=2@AUDIT_PARAM@; the trailing marker stays because format is not applied
	 * here.
	 */
	public String getApplicationEnctypeParamsString(HttpServletRequest request) {
		StringBuffer auditParamsBuffer = new StringBuffer("");
		Map parametersMap = request.getParameterMap();
		Set parametersSet = parametersMap.keySet();
		for(Object parameterName : parametersSet) {
			Object parameterValue = parametersMap.get(parameterName);
			if(parameterValue == null) {
				continue;
			}
			// A String value gives one entry and a String[] gives one entry per element; a value
			// of any other type adds nothing.
			if(parameterValue instanceof String) {
				auditParamsBuffer.append(parameterName.toString());
				auditParamsBuffer.append("=");
				auditParamsBuffer.append(parameterValue.toString());
				auditParamsBuffer.append("@AUDIT_PARAM@");
			}
			else if(parameterValue instanceof String[]) {
				String[] parameterValuesTab = (String[])parameterValue;
				for(String valueInTab : parameterValuesTab) {
					auditParamsBuffer.append(parameterName.toString());
					auditParamsBuffer.append("=");
					auditParamsBuffer.append(valueInTab);
					auditParamsBuffer.append("@AUDIT_PARAM@");					
				}				
			}	
		}		
		return auditParamsBuffer.toString();
	}
	
	public String getMultipartEnctypeParamsString(HttpServletRequest request) {		
		StringBuffer auditParamsBuffer = new StringBuffer("");
		List<FileItem> items = getMultipartFormItems(request);
		if(items != null && items.size() > 0) {
			for(FileItem item : items) {				
				if(item.isFormField()) {
					auditParamsBuffer.append(item.getFieldName());
					auditParamsBuffer.append("=");
					auditParamsBuffer.append(item.getString());
					auditParamsBuffer.append("@AUDIT_PARAM@");
				}				
			}
		}
		return format(auditParamsBuffer.toString());
	}
	
	public String format(String paramsString) {
		if(paramsString.endsWith("@AUDIT_PARAM@")) {
			return paramsString.substring(0, paramsString.length() - "@AUDIT_PARAM@".length());
		}
		else {
			return paramsString;
		}
	}
	
	public boolean isApplicationEnctypeParamPresent(HttpServletRequest request, String paramName) {
		// A parameter that is absent, empty or only whitespace counts as not present.
		return !StringUtils.isBlank(request.getParameter(paramName));
	}
	
	public boolean isMultipartEnctypeParamPresent(HttpServletRequest request, String paramName) {
		List<FileItem> items = getMultipartFormItems(request);
		if(items != null && items.size() > 0) {
			for(FileItem item : items) {				
				// The field name must match exactly, including letter case, and file parts are
				// ignored even when their name matches.
				if(item.isFormField() && (item.getFieldName().compareTo(paramName) == 0)
						&& !StringUtils.isBlank(item.getString())) {
					return true;					
				}				
			}
		}
		return false;
	}
	
	/**
	 * Builds a new DiskFileItemFactory with default settings on each call and returns null when
	 * parsing fails, which both callers treat like a request with no fields.
	 */
	private List<FileItem> getMultipartFormItems(HttpServletRequest request) {
		try {
			FileItemFactory factory = new DiskFileItemFactory();
			ServletFileUpload upload = new ServletFileUpload(factory);				
			return upload.parseRequest(request);
		} 
		catch(FileUploadException e) {
			log.error(e.getMessage(), e);
			return null;
		}
	}

}
