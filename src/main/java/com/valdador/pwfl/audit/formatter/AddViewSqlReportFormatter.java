/*
 * Formats an SQL report view audit entry. It records either the query text or, when the query is
 * blank, the view id, followed by the report name, the description and two localized boolean
 * options. Any exception is logged and an empty map is returned.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class AddViewSqlReportFormatter extends Formatter{	
	public static Logger log = Logger.getLogger(AddViewSqlReportFormatter.class); 
	
	private final String viewIdKey 				= "viewId";
	private final String sqlQueryKey 			= "sqlQuery";
	private final String reportNameKey 			= "reportName";
	private final String reportDescriptionKey	= "reportDescr";
	private final String canFilterResultKey		= "canFilterResult";
	private final String showFormOnResultKey	= "showFormOnResult";
	
	public LinkedHashMap<String,String> format(HashMap<String, String> data) {
		try{
			String viewId		 				= data.get(viewIdKey);
			String sqlQuery 					= data.get(sqlQueryKey);
			String canFilterResult				= data.get(canFilterResultKey);
			String showFormOnResult 			= data.get(showFormOnResultKey);		
			// Defaulting runs before toUpperCase, so a missing option cannot throw there; for
			// example null becomes FALSE and selects AUDIT_PARAM_VALUE_FALSE.
			canFilterResult						= validateBooleanParam(canFilterResult);
			showFormOnResult					= validateBooleanParam(showFormOnResult);
			LinkedHashMap<String,String> formattedMap = new LinkedHashMap<String,String>();
			// Only one of query and view id is recorded, and a whitespace-only query counts as
			// blank, so the view id is shown instead.
			if(StringUtils.isNotBlank(sqlQuery)){
				formattedMap.put(AuditParamsNames.QUERY.toString(), sqlQuery);
			}
			else{				
				formattedMap.put(AuditParamsNames.VIEW_ID.toString(), viewId);
			}			
			formattedMap.put(AuditParamsNames.REPORT_NAME.toString(), data.get(reportNameKey));
			formattedMap.put(AuditParamsNames.REPORT_DESCR.toString(), data.get(reportDescriptionKey));
			formattedMap.put(AuditParamsNames.REPORT_CAN_FILTER.toString(), MessageHelper.getMessage("AUDIT_PARAM_VALUE_".concat(canFilterResult.toUpperCase())));
			formattedMap.put(AuditParamsNames.REPORT_SHOW_FORM.toString(), MessageHelper.getMessage("AUDIT_PARAM_VALUE_".concat(showFormOnResult.toUpperCase())));
			return formattedMap;
		}
		catch(Exception e){
			log.error(e.getMessage(), e);
		}
			return new LinkedHashMap<String, String>();	
	}	
	
	/**
	 * Returns FALSE for null, empty or whitespace-only input and returns any other value
	 * unchanged.
	 */
	private String validateBooleanParam(String param){
		if(StringUtils.isBlank(param)){
			param = "FALSE";
		}
		return param;
		
	}
}
