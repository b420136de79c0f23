/*
 * Rejects every attribute search with status 400 and no body, ignoring all parameters and the HTTP
 * method; the only other effect is a log line.
 */
package com.talrarex.integration.sap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class AttrSearch implements ActionExecutor
{
	public static Logger log = Logger.getLogger(AttrSearch.class);
	
	public void execute(HttpServletRequest request,
						HttpServletResponse response, 
						String servletMethod)
	{	
		log.info("****************** SAPContentServer - attrSearch ******************");
		response.setStatus(400); // return 4xx
	}
}
