/*
 * Handles the update action by answering with status 400 and no body. It reads no request
 * parameters, ignores the HTTP method and sets no Server or error-description header.
 */
package com.talrarex.integration.sap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Akcja update nie jest obslugiwana - zawsze zwraca kod 400.
 */
public class Update implements ActionExecutor {

	public static Logger log = Logger.getLogger(Update.class);
	
	@Override
	public void execute(final HttpServletRequest request, final HttpServletResponse response, String servletMethod) {
		log.info("****************** SAPContentServer - update ******************");
		
		response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
	}

}
