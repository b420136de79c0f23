/*
 * Reads a process's context, builds query criteria from it as described by inputJSONParams, runs
 * the query named by queryId, maps the rows through outputJSONParams and saves the merged context
 * back to the process. Mapped values overwrite existing context variables that have the same name.
 */
package com.valdador.client.invoices.plannedTasks;

import com.valdador.client.utils.DBTools;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class GetDataFromDB
{
	public static Logger log = Logger.getLogger(GetDataFromDB.class);
	
	@SuppressWarnings("deprecation")
	public static void execute(String queryId, String processId,String inputJSONParams, String outputJSONParams) throws Exception
	{
		ProcessService processService = ServiceFactory.getProcessService();
		// Errors while loading the process or its context occur outside the try, so they propagate
		// unchanged.
		com.valdador.pwfl.workflow.process.Process process = processService.getProcess(processId, new String[] { "processDefinition" });
		Map<String, Object> processContext = processService.getProcessContext(process.getProcessId());
	
		try
		{
			Map<String,String> criteria = DBTools.GetCriteriaFromJSON(inputJSONParams,processContext);
			List<Map<String,String>> lResult = DBTools.GetDataFromDB(queryId, criteria);
			Map<String, Object> hmResult = DBTools.GetResultsFromJSON(outputJSONParams,lResult);
			processContext.putAll(hmResult);
			processService.setProcessContext(processId, processContext);
		}
		catch (IOException e) 
		{
			// Any IOException becomes an IllegalArgumentException whose message carries the input
			// parameter JSON; the cause is not attached.
			throw new IllegalArgumentException("B\u0142\u0119dna lista adresat\u00f3w: "+inputJSONParams);
		}
		catch (Exception e) 
		{
			// Any other failure is rethrown as a plain Exception that keeps only the message.
			throw new Exception(e.getMessage());
		}
	}
}
