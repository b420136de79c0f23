/*
 * Shark application that runs a named query through DBTools.GetDataFromDB and copies results into
 * process variables. The input and output parameters are JSON objects whose keys are variable or
 * column names. Only keys whose value is exactly "value" are used: input keys become criteria
 * filled from the process context, and output keys are filled from the first result row. The
 * updated context is then saved back to the process.
 */
package com.valdador.client.invoices.automatictasks;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.client.utils.DBTools;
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
	
	public static void execute(AppParameter i_queryId, AppParameter i_processId, AppParameter i_inputJSONParams, AppParameter i_outputJSONParams) throws Exception {
		String queryId = (String)i_queryId.the_value;
		String processId = (String)i_processId.the_value;
		String inputJSONParams = (String)i_inputJSONParams.the_value;
		String outputJSONParams = (String)i_outputJSONParams.the_value;

		JsonFactory factory = new JsonFactory();
        ObjectMapper mapper = new ObjectMapper(factory);
        ProcessService processService = ServiceFactory.getProcessService(); 
        // The process is loaded to read its id. The context is read by that id but written back
        // under the processId argument.
        com.valdador.pwfl.workflow.process.Process process = processService.getProcess(processId,new String[]{"processDefinition"});
        Map<String,Object> processContext = processService.getProcessContext(process.getProcessId());
 		try{
 			HashMap<String,Object> inputParams=new HashMap<String,Object>();
 			HashMap<String,Object> outputParams=new HashMap<String,Object>();
 			Map<String,String> criteria = new HashMap<String, String>();
 			//wczytanie parametrów potrzebnych do wykonania zapytania
 			inputParams = mapper.readValue(inputJSONParams, new TypeReference<HashMap<String,Object>>(){});
 			//wczytanie parametrów, które zostały zwrócone na podstawie wykonanego zapytania
 			outputParams = mapper.readValue(outputJSONParams, new TypeReference<HashMap<String,Object>>(){});
 			
			// For example, input {"nr_dostawcy":"value","x":""} gives criteria {nr_dostawcy: the
			// variable's text}. A variable missing from the context maps to null. A non-string
			// JSON value throws ClassCastException, which is caught below.
			for(String key: inputParams.keySet()) {
				String value = (String) inputParams.get(key);
				if(StringUtils.isNotBlank(value) && (value.compareTo("value") == 0) ) {
					//wczytanie wartości zmiennej, która przyda się w wykonaniu zapytania
					Object processObject = processContext.get(key);
					String processValue = processObject != null ? processObject.toString() : null;
					criteria.put(key, processValue);
				}
			}
			//wykonanie zapytania
			List<Map<String,String>> lResult = DBTools.GetDataFromDB(queryId,criteria);
			//przechowanie wyniku zapytania
			for(Iterator<Map<String,String>> iterator = lResult.iterator(); iterator.hasNext();) {
				Map<String,String> mapResult = iterator.next();
				for(String key: outputParams.keySet()) {
					String value = (String) outputParams.get(key);
					if(StringUtils.isNotBlank(value) && (value.compareTo("value") == 0) ) {
						//wczytanie wyniku zapytania dla pola
						String processValue = mapResult.get(key);
						//przypisanie wartości do zmiennej
						processContext.put(key, processValue);
					}
				}
				break;
			}
 			// The whole context is written back, including variables this method did not touch.
 			processService.setProcessContext(processId, processContext);
 		} catch (IOException e) {
 			// Reached when either JSON parameter cannot be parsed; the message quotes only the
 			// input parameter.
 			throw new IllegalArgumentException("Błędna lista adresatów: " + inputJSONParams);
 		} catch (Exception e) {
 			// Any other failure, including query errors and casts, is rethrown as a plain
 			// Exception carrying only its message.
 			throw new Exception(e.getMessage());
 		}
 	}
}
