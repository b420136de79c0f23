/*
 * Runs a named query with criteria taken from a process's context and writes columns of the first
 * result row back into that context, then saves it. Both JSON parameters are objects whose keys
 * name context variables or result columns. Only keys whose value is exactly the string value are
 * used.
 */
package com.valdador.client.utils;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class GetDataFromDB {
	
	public static Logger log = Logger.getLogger(GetDataFromDB.class);

	public static void execute(AppParameter i_queryId,
									AppParameter i_processId,
									AppParameter i_inputJSONParams,
									AppParameter i_outputJSONParams
									) throws Exception {

		String queryId = (String) i_queryId.the_value;
		String processId = (String) i_processId.the_value;
		String inputJSONParams = (String) i_inputJSONParams.the_value;
		String outputJSONParams = (String) i_outputJSONParams.the_value;
		
		JsonFactory factory = new JsonFactory();
		ObjectMapper mapper = new ObjectMapper(factory);
		
		ProcessService processService = ServiceFactory.getProcessService();
		// The process is loaded with its processDefinition, and its own id is used to read the
		// context.
		com.valdador.pwfl.workflow.process.Process process = processService.getProcess(processId, new String[] {"processDefinition"});
		Map<String, Object> processContext = processService.getProcessContext(process.getProcessId());
		
		try {
			Map<String, String> criteria = new HashMap<String, String>();
			HashMap<String,Object> inputParams = mapper.readValue(inputJSONParams, new TypeReference<HashMap<String,Object>>(){});
			HashMap<String,Object> outputParams = mapper.readValue(outputJSONParams, new TypeReference<HashMap<String,Object>>(){});
		
			for (String key:inputParams.keySet() ) {
				String value = (String)inputParams.get(key);
				if ( StringUtils.isNotBlank(value)) {
					// With input {"nr":"value","x":""}, only nr is copied into the criteria; a key
					// absent from the context gives a null criterion. A JSON value that is not a
					// string fails the cast and ends in the general catch.
					if ( value.compareTo("value") == 0 ) {
						Object processObject = processContext.get(key);
						String processValue = processObject != null ? processObject.toString() : null;
						criteria.put(key, processValue);
					}
				}
			}
			
			List<Map<String, String>> lResult = DBTools.GetDataFromDB(queryId, criteria);
			// only the first result row is used
			for ( Iterator iterator = lResult.iterator(); iterator.hasNext(); ) {
				Map<String, String> mapResult = (Map)iterator.next();
				for (String key:outputParams.keySet() ) {
					String value = (String)outputParams.get(key);
					if ( StringUtils.isNotBlank(value)) {
						if ( value.compareTo("value") == 0 ) {
							// A column that is missing from the row writes null into the context.
							String processValue = mapResult.get(key);
							processContext.put(key, processValue);
						}
					}
				}
				break;
			}
			// The context is saved even when the query returns no rows; in that case it is stored
			// unchanged.
			processService.setProcessContext(processId, processContext);
			
		} catch (IOException e) {
			// A JSON parse failure (IOException) becomes an IllegalArgumentException quoting the
			// input string. Any other exception is rethrown with only its message.
			throw new IllegalArgumentException("Błędna lista adresatów: " + inputJSONParams);
		} catch (Exception e) {
			throw new Exception (e.getMessage());
		}
	}
}
