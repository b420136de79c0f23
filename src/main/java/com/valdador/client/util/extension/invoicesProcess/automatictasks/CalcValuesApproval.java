/*
 * Runs the purchase-request value approval step on the same process, then reloads the context and,
 * when that step chose "Go to procurement process", changes Action to "Close invoice" so the
 * invoice flow ends instead.
 */
package com.valdador.client.util.extension.invoicesProcess.automatictasks;

import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class CalcValuesApproval {

    public static Logger log = Logger.getLogger(CalcValuesApproval.class);

    public static void execute(AppParameter processid, AppParameter activityid) throws Exception {

        log.trace("*** LoadApprovalMatrix application ***");

        com.valdador.client.util.extension.purchaserequestion.automatictasks.CalcValuesApproval.execute(processid, activityid);

        // zamiast przejscia do procesu zakupowego zamykamy fakture
        
        String sProcessId = (String) processid.the_value;
        ProcessService ps = ServiceFactory.getProcessService();
        // Read after the delegated call, so any Action it stored is the one checked here.
        Map<String, Object> ctx = ps.getProcessContext(sProcessId);
        
        // A missing Action throws a NullPointerException here.
        if (ctx.get("Action").equals("Go to procurement process")){
        	ctx.put("Action", "Close invoice");
        	
        	ps.setProcessContext(sProcessId, ctx);
        }
        
    }
}
