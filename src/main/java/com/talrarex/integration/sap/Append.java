/*
 * Rejects every append request with status 400 and no body, ignoring its parameters and HTTP
 * method; only the action name is logged.
 */
package com.talrarex.integration.sap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class Append implements ActionExecutor
{
	public static Logger log = Logger.getLogger(Append.class);
	
	public void execute(HttpServletRequest request,
						HttpServletResponse response,
						String servletMethod)
	{	
		log.info("****************** SAPContentServer - append ******************");
		response.setStatus(400); // return 4xx
	}
}
