/*
 * Serves JasperReports exactly one record, with field values resolved by a new ReportParserJasper
 * built over the given map. A field name containing ';' is treated as a table: each part becomes a
 * column filled by convertTableValue and wrapped in a ReportTableDataSource.
 */
package com.talrarex.util.PlusReportGenerator;

import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.client.wfbase.BaseException;

public class ReportDataSource implements JRDataSource {

	public static Logger log = Logger.getLogger(ReportDataSource.class);

	private Map<String,Map<String,?>> dataSourcesMap;
	/**
	 * next() returns true on its first call and false on every later one, which gives a single
	 * record.
	 */
	private boolean next = true;

	public ReportDataSource(Map<String,Map<String,?>> dataSourcesMap){
		this.dataSourcesMap = dataSourcesMap;
	}

	public boolean next() throws JRException {
		boolean temp = next;
		next = false;
		return temp;
	}

	public Object getFieldValue(JRField field) throws JRException {
		String fieldName = field.getName();
		
		Object returnValue;
		ReportParserJasper reportParserJasper = new ReportParserJasper(dataSourcesMap);
		
		try {

			// Example: "a;b" yields columns "a" and "b"; a plain name such as "a" goes to
			// convertValue.
			if(fieldName.contains(";"))
			{
			
				/*if field is a table*/
				Map<String,Object[]> tableData = new HashMap<String,Object[]>();
				String[] sColumnNames = fieldName.split(";");
				
				for(String columnName : sColumnNames){
					String[] columnData = reportParserJasper.convertTableValue(columnName);
					tableData.put(columnName, columnData);
				}
				
				returnValue = new ReportTableDataSource(tableData);
			}
			else
			{
				returnValue = reportParserJasper.convertValue(fieldName);
			}
		} catch (BaseException be) {
			log.error(be.getMessage(), be);
			returnValue = null;
		}
		return returnValue;	
	}
}
