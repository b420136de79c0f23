/*
 * Sets an order's status to Received through MiddlewareManager, passing the order information,
 * process id and country symbol from the process context, then records Action=Done. A failure,
 * including a missing context key, is logged, added as an admin comment on the activity and stored
 * as Action=Error instead of being thrown.
 */
package com.valdador.client.util.extension.purchaserequestion.automatictasks;

import com.valdador.client.util.extension.Tools;
import com.valdador.client.util.extension.integrations.MiddlewareManager;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

/**
 *  Process Context:
 *  @context order_information  - order information
 *  @context country_symbol     - country symbol
 *  
 *  Description:
 *  	Zmiana statusu w middleware na 'Received'. 
 *  	W przypadku błędu Action = Error. 
 */
public class ChangeOrderStatusInMiddleware {
  
	public static Logger log = Logger.getLogger(ChangeOrderStatusInMiddleware.class);
    
	public static void execute(AppParameter processid, AppParameter activityid) throws ClassNotFoundException {
		log.trace("*** ChangeOrderStatusInMiddleware application ***");		
		
		String sProcessId = (String) processid.the_value;
		String sActivityId = (String) activityid.the_value;
		
		ProcessService ps  = ServiceFactory.getProcessService();
		// The context is read outside the try block, so an exception from getProcessContext
		// reaches the caller instead of becoming Action=Error.
		Map<String, Object> ctx = ps.getProcessContext(sProcessId);
		
		try {
			MiddlewareManager.changeOrderStatus("Received", 
					ctx.get("order_information").toString(), 
					sProcessId, 
					ctx.get("country_symbol").toString());
			
			
			// Done is written only after changeOrderStatus returns without throwing.
			ctx.put("Action", "Done");
			ps.setProcessContext(sProcessId, ctx);
		} catch(Exception e) {
			log.error("Blad podczas wykonywania zadania ChangeOrderStatusInMiddleware");
			log.error(e.getMessage(), e);
			Tools.addCommentAsAdmin("Error: " + e.getMessage(), sActivityId, sProcessId); 
			// The exception is not rethrown, so the workflow learns of the failure only through
			// Action=Error.
			ctx.put("Action", "Error");
			ps.setProcessContext(sProcessId, ctx);
		}
	}
}
