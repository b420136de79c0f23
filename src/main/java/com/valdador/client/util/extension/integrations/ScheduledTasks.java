/*
 * Entry points that read from and write to an SAP system through RfcBapiManager, each first
 * loading the destination properties with getDestinationPropertiesFromUI. The static helpers look
 * up a function's table names, table column names, import or export parameters, or structure
 * fields and only log them, swallowing any error. The @AdvancedTask instance methods are scheduled
 * tasks. One pulls rows of a function's table and hands them to SapMigrationService to replace a
 * local table. The other two parse comma- and semicolon-separated "key=value" text into maps and
 * send invoice data to SAP, rethrowing failures wrapped in RuntimeException.
 */
package com.valdador.client.util.extension.integrations;

import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoField;
import com.sap.conn.jco.JCoFieldIterator;
import com.sap.conn.jco.JCoStructure;
import com.valdador.pwfl.util.SpringContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class ScheduledTasks {
	private static Logger log = Logger.getLogger(ScheduledTasks.class);
	
	/**
	 * Logs the column names of table tableName inside function funcName; an empty or null result
	 * is logged as not found, and exceptions are logged, not propagated.
	 */
	public static void getColumnNames(String funcName, String tableName)
	{
		List<String> functionColumns = null;
		Properties connectProperties = null;
		
		log.info("************ GetColumnNames(funcName="+funcName+", tableName= "+tableName+") ************");
		try {
			log.info("Pobieranie parametrow funkcji "+funcName);
			
			connectProperties = RfcBapiManager.getDestinationPropertiesFromUI();
			
			functionColumns = RfcBapiManager.getBAPITableColumnNamesWithDestinationDataProvider(connectProperties, RfcBapiManager.getDestName(), funcName, tableName);
			
			if (functionColumns != null && functionColumns.size() > 0)
			{
				log.info("Znaleziono parametry funkcji "+funcName);
				for(String param : functionColumns)
				{
					log.info("Parametr: nazwa="+param);
				}
			}
			else
			{
				log.info("Nie znaleziono parametrow funkcji "+funcName);
			}
			
		} catch (JCoException e) {
			log.error(e.getMessage(), e);
		} catch (IllegalStateException providerAlreadyRegisteredException) {
			log.error(providerAlreadyRegisteredException.getMessage(), providerAlreadyRegisteredException);
			
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Logs at debug level each table name that RfcBapiManager returns for funcName; errors are
	 * logged and swallowed, as in getColumnNames.
	 */
	public static void getFunctionParams(String funcName)
	{
		List<String> functionNames = null;
		Properties connectProperties = null;
		
		log.info("************ GetColumnNames( funcName = "+funcName+") ************");
		try {
			log.info("Pobieranie parametrow funkcji "+funcName);
			
			connectProperties = RfcBapiManager.getDestinationPropertiesFromUI();

			functionNames = RfcBapiManager.getBAPIFunctionTablesNamesWithDestinationDataProvider(connectProperties, RfcBapiManager.getDestName(), funcName);
			
			if (functionNames != null && functionNames.size() > 0)
			{
				for(String name : functionNames)
				{
					log.debug("NAME: "+name);
				}
			}
			else
			{
				log.info("Nie znaleziono  funkcji "+funcName);
			}
			
		} catch (JCoException e) {
			log.error(e.getMessage(), e);
		} catch (IllegalStateException providerAlreadyRegisteredException) {
			log.error(providerAlreadyRegisteredException.getMessage(), providerAlreadyRegisteredException);
			
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Looked up from SpringContext once per instance when the object is constructed, not injected,
	 * so every task call on this instance uses the same service bean.
	 */
	private SapMigrationService migrationService = SpringContext.getBean(SapMigrationService.class);
	
	@AdvancedTask(name = "Transfer danych z SAP do PlusWorkflow")
	public void transferDataFromSapToPWF(
			@TaskParam(name = "Nazwa funkcji SAP") String funcName, 
			@TaskParam(name = "Nazwa tabeli w podanej funkcji") String table,
			@TaskParam(name = "Lista parametrow (kolumn). Wymienione po przecinku.") String whatToGet,
			@TaskParam(name = "Nazwa tabeli w bazie PlusWorkflow. Musi posiadac kolumny o nazwach podanych w parametrze.") String pwfTableName) 
	{
		// Passing null params means no import parameters are parsed, so an empty map goes to SAP.
		transferDataFromSapToPWF(funcName, table, whatToGet, pwfTableName, null);
	}
	
	/**
	 * whatToGet "A,B" gives columns [A, B], used both to pick fields from the SAP table and as
	 * insert column names in pwfTableName. Split does not trim, so "A, B" yields " B" with a
	 * leading space.
	 */
	@AdvancedTask(name = "Transfer danych z SAP do PlusWorkflow z parametrami")
	public void transferDataFromSapToPWF(
			@TaskParam(name = "Nazwa funkcji SAP") String funcName, 
			@TaskParam(name = "Nazwa tabeli w podanej funkcji") String table,
			@TaskParam(name = "Lista parametrow (kolumn). Wymienione po przecinku.") String whatToGet,
			@TaskParam(name = "Nazwa tabeli w bazie PlusWorkflow. Musi posiadac kolumny o nazwach podanych w parametrze.") String pwfTableName,
			@TaskParam(name = "Lista parametrow wywolania procedury po przecinku. np: key1=value1,key2=value2") String params) 
	{
		List<String> whatToGetList = null;
		List<String> whatToGetParam  = null;
		List<HashMap<String, Object>> results = null;
		Properties connectProperties = null;
		String[] paramsTab = null;
		String[] paramTab = null;
		HashMap<String, Object> importParametersMap = null;
		
		log.info("************ transferDataFromSapToPWF(funcName="+funcName+", table="+table+", whatToGet="+whatToGet+", pwfTableName="+pwfTableName+", parms="+params+") ************");
		// A null whatToGet throws NullPointerException here, before the try block, so it is
		// neither logged nor wrapped.
		whatToGetList = new ArrayList<String>(Arrays.asList(whatToGet.split(",")));
		whatToGetParam  = new ArrayList<String>();
		importParametersMap = new HashMap<String,Object>();
		try {
			for(String param : whatToGetList)
				whatToGetParam.add(param);
			
			connectProperties = RfcBapiManager.getDestinationPropertiesFromUI();

			// params "K1=V1,K2" becomes {K1: "V1", K2: ""}; a value cannot contain a comma because
			// the comma separates pairs.
			if(params != null)
			{
				paramsTab = params.split(",");
				for(String param : paramsTab)
				{
					// The limit of 2 keeps later "=" signs in the value, e.g. "K=a=b" gives key K
					// and value "a=b".
					paramTab = param.split("=", 2);
					importParametersMap.put(paramTab[0], paramTab.length > 1 ? paramTab[1] : "");
				}
			}
			
			// migrateData reads each row value by the names in whatToGetParam, so the keys of the
			// returned maps must match those names exactly.
			results = RfcBapiManager.useBAPIWithDestinationDataProvider(connectProperties, 
					funcName,
					"TABLE", 
					table, 
					importParametersMap, 
					null,                
					whatToGetParam); // Caly rekord lub jeden wybrany : Column Name		
		
			// A null result throws NullPointerException here; it is caught below and rethrown
			// wrapped.
			log.debug("results size: "+results.size());
			// wywolujemy procedure do zapisu danych
			migrationService.migrateData(pwfTableName, results, whatToGetParam);
			
		} catch (Exception e) 
		{
			log.error(e.getMessage(), e);
			// Wrapping makes the scheduled task end with an error instead of returning normally.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * export true lists the export parameters and false the import parameters, logging each name
	 * with its type; errors are logged only.
	 */
	public static void GetFuncExportsOrImports(String funcName, boolean export)
	{
		HashMap<String, String> functionParams = null;
		Properties connectProperties = null;
		
		log.info("************ GetFuncExports(funcName="+funcName+") ************");
		try {
			log.info("Pobieranie parametrow funkcji "+funcName);
			
			connectProperties = RfcBapiManager.getDestinationPropertiesFromUI();
			
			if(export)
				functionParams = RfcBapiManager.getBAPIFunctionExportsWithDestinationDataProvider(connectProperties, funcName);
			else
				functionParams = RfcBapiManager.getBAPIFunctionImportWithDestinationDataProvider(connectProperties, funcName);
			
			if (functionParams != null && functionParams.size() > 0)
			{
				log.info("Znaleziono parametry funkcji "+funcName);
				Iterator<String> paramsIter = functionParams.keySet().iterator();
				while(paramsIter.hasNext())
				{
					String key = paramsIter.next();
					String type = functionParams.get(key);
					
					log.info("Parametr: nazwa="+key+" typ="+type);
				}
			}
			else
			{
				log.info("Nie znaleziono parametrow funkcji "+funcName);
			}
			
		} catch (JCoException e) {
			log.error(e.getMessage(), e);
		} catch (IllegalStateException providerAlreadyRegisteredException) {
			log.error(providerAlreadyRegisteredException.getMessage(), providerAlreadyRegisteredException);
			
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Logs each field of structure struct with its value and type, export side first when both
	 * flags are set; the catch logs only the message, without the stack trace.
	 */
	public static void GetFuncExportsStructure(String func, String struct, boolean getExportParams, boolean getImportParams)
	{
		Properties connectProperties = null;
		String fieldName = null;
		String fieldValue = null;
		String fieldType = null;
		
		try 
		{
			connectProperties = RfcBapiManager.getDestinationPropertiesFromUI();

			if( getExportParams )
			{
				log.debug("Pobieramy parametry EXPORT");
			
				JCoStructure exportStructure = RfcBapiManager.getBAPIFunctionExportStructureWithDestinationDataProvider(connectProperties, func, struct);
				
				if(exportStructure != null)
				{
					JCoFieldIterator structIter = exportStructure.getFieldIterator();
					while(structIter.hasNextField())
					{
						JCoField field = structIter.nextField();
						if(field != null)
						{
							fieldName = field.getName();
							fieldValue = String.valueOf(field.getValue());
							fieldType = field.getTypeAsString();
							
							log.info("Export Structure field name: "+fieldName+" value: "+fieldValue+" type: "+fieldType);
						}
					}
				}
				else
				{
					log.warn("Nie znaleziono export struktury "+struct);
				}
			}
			
			if( getImportParams )
			{
				log.debug("Pobieramy parametry IMPORT");
			
				JCoStructure importStructure = RfcBapiManager.getBAPIFunctionImportStructureWithDestinationDataProvider(connectProperties, func, struct);
				
				if(importStructure != null)
				{
					JCoFieldIterator structIter = importStructure.getFieldIterator();
					while(structIter.hasNextField())
					{
						JCoField field = structIter.nextField();
						if(field != null)
						{
							fieldName = field.getName();
							fieldValue = String.valueOf(field.getValue());
							fieldType = field.getTypeAsString();
							
							log.info("IMPORT Structure field name: "+fieldName+" value: "+fieldValue+" type: "+fieldType);
						}
					}
				}
				else
				{
					log.warn("Nie znaleziono IMPORT struktury "+struct);
				}
			}
		} 
		catch (Exception e) 
		{
			log.error(e.getMessage());
		}
	}
	
	/**
	 * header is "K=V,K=V" and rows is "K=V,...;K=V,...", e.g. rows
	 * "PO_ITEM=10,QTY=1;PO_ITEM=20,QTY=2" gives two item maps. Only headerMap and poItemListMap
	 * are sent to SAP.
	 */
	@AdvancedTask(name = "[INV] Transfer danych z PlusWorkflow do SAP - INIT DATA")
	public void sendInitInvDataToSap(String header, String rows) 
	{
		Properties connectProperties = null;
        String[] headerTab = null;
        Map<String, Object> headerMap = null;
        Map<String, Object> orderHeaderXMap = null;
        String[] rowsTab=null;
        List<Map<String, Object>> poItemListMap = null;
        List<Map<String, Object>> poItemListXMap = null;
		
		try 
		{
			connectProperties = RfcBapiManager.getDestinationPropertiesFromUI();
	        
	        //init header
	        headerTab = header.split(",");
	        headerMap = new HashMap<String, Object>();
	        for(String param : headerTab)
	        {
	        	String []paramTab = param.split("=", 2);
	        	// Every pair needs an "=", otherwise paramTab[1] throws
	        	// ArrayIndexOutOfBoundsException, which ends up wrapped in RuntimeException.
	        	headerMap.put(paramTab[0], paramTab[1]);
	        }

	        orderHeaderXMap = new HashMap<String, Object>();
	        
	        for (Map.Entry<String, Object> entry : headerMap.entrySet()) 
			{
	        	orderHeaderXMap.put(entry.getKey(), "X");
			}
	        
	        //items
	        poItemListMap = new ArrayList<Map<String, Object>>();
	        rowsTab = rows.split(";");
	        for(String row : rowsTab)
	        {
		        String[] params = row.split(",");

		        Map<String, Object> poItem = new HashMap<String, Object>();

		        for (String param : params) 
		        {
		        	String[] paramTab = param.split("=", 2);
		        	poItem.put(paramTab[0], paramTab[1]);
		        }
		        
		        poItemListMap.add(poItem);
	        }

	        poItemListXMap = new ArrayList<Map<String, Object>>();
			for(Map<String, Object> map : poItemListMap)
			{
				Map<String, Object> oneRow = new HashMap<String, Object>();
				for (Map.Entry<String, Object> entry : map.entrySet()) 
				{
					if(entry.getKey().equals("PO_ITEM"))
					{
						oneRow.put(entry.getKey(), entry.getValue());
					}
					else
					{
						oneRow.put(entry.getKey(), "X");
					}
				}
				poItemListXMap.add(oneRow);
			}
	
			RfcBapiManager.initInvoiceDataInSap(connectProperties, headerMap, poItemListMap);
		} catch (Exception e) 
		{
			log.error(e.getMessage(), e);
			throw new RuntimeException(e);
		}
		
	}
	
	/**
	 * Sends invoice number nr to SAP through RfcBapiManager; failures are only logged, so callers
	 * see no error.
	 */
	public static void postTheIinvoice(String nr) 
	{
		Properties connectProperties=null;
		
		try 
		{
			connectProperties = RfcBapiManager.getDestinationPropertiesFromUI();
			RfcBapiManager.postTheIinvoice(connectProperties, nr);
		} 
		catch (Exception e) 
		{
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * invoiceDocNr must hold INVOICEDOCNUMBER and FISCALYEAR pairs, header holds comma-separated
	 * pairs, and poItems and glItems hold semicolon-separated rows of pairs, where an empty string
	 * means no rows. A null poItems or glItems throws NullPointerException, which is wrapped.
	 */
	@AdvancedTask(name = "[INV] Transfer danych z PlusWorkflow do SAP - POST DATA")
	public void postDataToSap(String invoiceDocNr, String header, String poItems, String glItems)
	{
		Properties connectProperties = null;
		String[] invoiceDocNrTab = null;
        String []paramTab= null;
        Map<String, Object> invoiceDocNrMap = null;
        String[] headerTab = null;
        Map<String, Object> headerDataMap=null;
        Map<String, Object> headerDataXMap=null;
        String[] rowsTab = null;
        List<Map<String, Object>> poItemListMap=null;
        String[] params=null;
        Map<String, Object> poItem=null;
        List<Map<String, Object>> poItemListXMap=null;
        List<Map<String, Object>> glItemListXMap=null;
        List<Map<String, Object>> glItemListMap=null;
        String[] glRowsTab=null;

        try 
		{
			connectProperties = RfcBapiManager.getDestinationPropertiesFromUI();
	        
	        //invoiceDocNr
	        invoiceDocNrTab = invoiceDocNr.split(",");
	        invoiceDocNrMap = new HashMap<String, Object>();
	        for(String param : invoiceDocNrTab)
	        {
	        	paramTab = param.split("=", 2);
	        	invoiceDocNrMap.put(paramTab[0], paramTab[1]);
	        }
	        
	        log.debug("invoiceDocNrMap");
	        // Keys other than INVOICEDOCNUMBER and FISCALYEAR are parsed and logged but never
	        // sent.
	        log.debug(invoiceDocNrMap);
	        
	        //headerData
	        headerTab = header.split(",");
	        headerDataMap = new HashMap<String, Object>();
	        for(String param : headerTab)
	        {
	        	paramTab = param.split("=", 2);
	        	// Since && binds tighter than ||, DIFF_INV is dropped only when both poItems and
	        	// glItems are empty. For example, poItems "" with glItems "" omits it, while
	        	// poItems "" with glItems "X=1" keeps it. Every other key is always kept.
	        	if((paramTab[0].equals("DIFF_INV") && !poItems.equals("") || !glItems.equals("")) || (!paramTab[0].equals("DIFF_INV")))
	        		headerDataMap.put(paramTab[0], paramTab[1]);
	        }
	        
	        // Has the same keys as headerDataMap with each value set to "X", and is sent to SAP
	        // alongside it.
	        headerDataXMap = new HashMap<String, Object>();
	        for (Map.Entry<String, Object> entry : headerDataMap.entrySet()) 
			{
				       headerDataXMap.put(entry.getKey(), "X");
			}
	        
	        log.debug("headerDataMap");
	        log.debug(headerDataMap);
	        log.debug(headerDataXMap);

		        
	        //PO items
	        poItemListMap = new ArrayList<Map<String, Object>>();
	        // Each row becomes one map, e.g. "PO_ITEM=10,AMT=5;PO_ITEM=20,AMT=7" gives two maps;
	        // an empty poItems leaves the list empty.
	        if(!poItems.equals(""))
	        {
		        rowsTab = poItems.split(";");
		        for(String row : rowsTab)
		        {
			        params = row.split(",");
			        poItem = new HashMap<String, Object>();
			
			        for (String param : params) 
			        {
			        	paramTab = param.split("=", 2);
			        	poItem.put(paramTab[0], paramTab[1]);
			        }
			        
			        poItemListMap.add(poItem);
		        }
		
		        poItemListXMap = new ArrayList<Map<String, Object>>();
				for(Map<String, Object> map : poItemListMap)
				{
					Map<String, Object> oneRow = new HashMap<String, Object>();
					for (Map.Entry<String, Object> entry : map.entrySet()) 
					{
						if(entry.getKey().equals("PO_ITEM"))
						{
							oneRow.put(entry.getKey(), entry.getValue());
						}
						else
						{
							oneRow.put(entry.getKey(), "X");
						}
					}
					poItemListXMap.add(oneRow);
				}
			}
	        log.debug("poItemListMap");
	        log.debug(poItemListMap);

	        //GL items
	        glItemListMap = new ArrayList<Map<String, Object>>();
	        // GL rows use the same row format as PO rows and are parsed into new maps, reusing the
	        // poItem variable.
	        if(!glItems.equals(""))
	        {
		        glRowsTab = glItems.split(";");
		        for(String row : glRowsTab)
		        {
			        params = row.split(",");
			        poItem = new HashMap<String, Object>();
			
			        for (String param : params) 
			        {
			        	paramTab = param.split("=", 2);
			        	poItem.put(paramTab[0], paramTab[1]);
			        }
			        
			        glItemListMap.add(poItem);
		        }
		
		        glItemListXMap = new ArrayList<Map<String, Object>>();
				for(Map<String, Object> map : glItemListMap)
				{
					Map<String, Object> oneRow = new HashMap<String, Object>();
					for (Map.Entry<String, Object> entry : map.entrySet()) 
					{
						if(entry.getKey().equals("PO_ITEM"))
						{
							oneRow.put(entry.getKey(), entry.getValue());
						}
						else
						{
							oneRow.put(entry.getKey(), "X");
						}
					}
					glItemListXMap.add(oneRow);
				}
			}
	        log.debug("glItemListMap");
	        log.debug(glItemListMap);
	        // A missing INVOICEDOCNUMBER or FISCALYEAR key makes the corresponding argument null.
	        RfcBapiManager.postDataToSap(connectProperties, (String) invoiceDocNrMap.get("INVOICEDOCNUMBER"), headerDataMap, headerDataXMap, poItemListMap, glItemListMap, (String) invoiceDocNrMap.get("FISCALYEAR"));
		} catch (Exception e) 
		{
			log.error(e.getMessage(), e);
			throw new RuntimeException(e);
		}

	}
	
}
