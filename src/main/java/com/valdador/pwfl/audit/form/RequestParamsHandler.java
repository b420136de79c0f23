/*
 * Contract for reading request parameters into a string for both form-encoded and multipart
 * bodies, formatting that string, and checking whether one named parameter is present in either
 * kind.
 */
package com.valdador.pwfl.audit.form;

import javax.servlet.http.HttpServletRequest;

public interface RequestParamsHandler {
	String getApplicationEnctypeParamsString(HttpServletRequest request);	
	String getMultipartEnctypeParamsString(HttpServletRequest request);	
	String format(String auditParamsString);
	boolean isApplicationEnctypeParamPresent(HttpServletRequest request, String paramName);
	boolean isMultipartEnctypeParamPresent(HttpServletRequest request, String paramName);
}
