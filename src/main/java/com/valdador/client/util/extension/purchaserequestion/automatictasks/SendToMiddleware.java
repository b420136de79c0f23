/*
 * Hands the purchase requisition context to the middleware export and records the outcome in the
 * context's Action key. On success Action becomes "Done". On failure an admin comment is added,
 * and Action routes the process back, chosen by the action it held before the call. Both paths
 * save the context.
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
*
* Parametry aplikacji wysyłającej dane PR do middleware
* 1. process id
* 2. activity id
* 
*
*/
public class SendToMiddleware {
	
	public static Logger log = Logger.getLogger(SendToMiddleware.class);
	
	public static void execute(AppParameter processid, AppParameter activityid)  throws ClassNotFoundException {
		
		log.trace("*** SendToMiddleware application ***");
		
		// Both parameters are cast, not converted, so they must arrive as Strings.
		String sProcessId = (String) processid.the_value;
		String sActivityId = (String) activityid.the_value;
		
		ProcessService ps = ServiceFactory.getProcessService();
		Map<String,Object> ctx = ps.getProcessContext(sProcessId);
		
		// Read before the export so the failure path can still see the original action.
		String action = (String)ctx.get("Action");
		
		try {
			MiddlewareManager.exportPRDataToMiddleware(ctx);
			ctx.put("Action", "Done");
			ps.setProcessContext(sProcessId, ctx);
		} catch (Exception e) {
			log.error("Blad podczas wykonywania zadania SendToMiddleware");
			log.error(e.getMessage(), e);
			
			Tools.addCommentAsAdmin("SendToMiddleware ERROR. Error: " + e.getMessage(), sActivityId, sProcessId);
			
			// Only "send_po_to_supplier_from_dp" returns to "back_to_dp". Any other action,
			// including null, returns to "back_to_pp".
			if("send_po_to_supplier_from_dp".equals(action)) {
				ctx.put("Action", "back_to_dp");
			} else {
				ctx.put("Action", "back_to_pp");
			}
			
			ps.setProcessContext(sProcessId, ctx);
		}
	}
}
