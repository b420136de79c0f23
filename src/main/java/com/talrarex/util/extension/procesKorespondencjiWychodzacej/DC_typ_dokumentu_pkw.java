/*
 * Serves a paged, searchable list of document types from a virtual table for a chooser, each row
 * returned as a map holding only the type value. The page call takes the rows whose type contains
 * the uppercased query and keeps those whose position lies in the requested window. It records the
 * total in a static field. The size call counts the same rows again from the table. Both calls
 * skip rows missing the position or type, and both log exceptions and return what they had until
 * then.
 */
package com.talrarex.util.extension.procesKorespondencjiWychodzacej;

import com.talrarex.util.virtualtables.Record;
import com.talrarex.util.virtualtables.VColumn;
import com.talrarex.util.virtualtables.VRecord;
import com.talrarex.util.virtualtables.VTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DC_typ_dokumentu_pkw
{
	/**
	 * Last total computed by the page call, shared by every instance and caller. The size method
	 * recounts instead of reading it.
	 */
	static int size = 0;
	public static Logger log = LoggerFactory.getLogger(DC_typ_dokumentu_pkw.class);
	
	public ArrayList<HashMap<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty, String sOrder, Map<String,String> mCriteria,Map<String,String> mCustomKeys)
	{	
		log.trace("************************* DC_typ_dokumentu_pkw() ********************");
		
		ArrayList<HashMap<String, String>> results = new ArrayList<HashMap<String,String>>();
		
		try
		{
			String queryCriteria = mCriteria.get("GetDataChooserContentServlet_parameter_query").toUpperCase();
			String tableName = "tab_kw_typy_dokumentow";
			String columnName1 = "lp";
			String columnName2 = "typ_dokumentu";
		
			if (VTable.exists(tableName))
			{
				ArrayList<Record> listOfRecords = VRecord.getRecords(tableName);
				
				if(listOfRecords.size() > 0)
				{
					if(queryCriteria.compareTo("") == 0)
					{
						int listSize = 0;
						
						for(Record res : listOfRecords)
						{
							if(res.getValue(columnName1) != null && res.getValue(columnName2) != null)
							{
								// Without a query, a non-numeric lp value throws here and ends the
								// page with the rows found so far.
								int lp = Integer.parseInt(res.getValue(columnName1).toString());
								// Positions are selected after the start and up to start plus
								// limit, e.g. start 0 and limit 5 give lp 1 to 5.
								if(lp > nStartItem && lp <= nStartItem+nLimit)
								{
									HashMap<String, String> oneRes = new HashMap<String, String>();
									oneRes.put(columnName2, res.getValue(columnName2).toString());
									results.add(oneRes);
								}
								listSize++;
							}					
						}
						size = listSize;
					}
					else
					{
						ArrayList<Record> filteredListOfRecords = new ArrayList<Record>();		
						int i = 0;
						
						for(Record res : listOfRecords)
						{
							if(res.getValue(columnName1) != null && res.getValue(columnName2) != null)
							{
								if(res.getValue(columnName2).toString().toUpperCase().contains(queryCriteria))
								{
									filteredListOfRecords.add(new Record());
									// The new position is the match's rank, so with start 20,
									// limit 10 and 25 matches the page holds matches 21 to 25.
									filteredListOfRecords.get(i).setValue(columnName1, String.valueOf(i+1), VColumn.getColumn(tableName, columnName1).getType().getId());
									filteredListOfRecords.get(i).setValue(columnName2, res.getValue(columnName2).toString(), VColumn.getColumn(tableName, columnName2).getType().getId());
									i++;
								}
							}					
						}
						
						for(Record res : filteredListOfRecords)
						{
							int lp = Integer.parseInt(res.getValue(columnName1).toString());
							if(lp > nStartItem && lp <= nStartItem+nLimit)
							{
								HashMap<String, String> oneRes = new HashMap<String, String>();
								oneRes.put(columnName2, res.getValue(columnName2).toString());
								results.add(oneRes);
							}				
						}
						size = filteredListOfRecords.size();
					}
				}
				else
				{
					log.warn("Brak rekordów w tabeli: " + tableName + " w zewnętrznej bazie danych.");
				}
			}
			else
			{
				log.warn("Brak tabeli: " + tableName + " w zewnętrznej bazie danych.");
			}
		}
		catch(Exception ex)
		{
			log.error(ex.getMessage(), ex);
		}
		return results;
	}

	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) 
	{		
		int count = 0;
		try
		{
			// With an empty query contains is true for every value, so the count covers all
			// complete rows, the same total the page call stores.
			String queryCriteria = mCriteria.get("GetDataChooserContentServlet_parameter_query").toUpperCase();
			String tableName = "tab_kw_typy_dokumentow";
			if (VTable.exists(tableName))
			{
				for(Record res : VRecord.getRecords(tableName))
				{
					if(res.getValue("lp") != null && res.getValue("typ_dokumentu") != null
							&& res.getValue("typ_dokumentu").toString().toUpperCase().contains(queryCriteria))
					{
						count++;
					}
				}
			}
		}
		catch(Exception ex)
		{
			log.error(ex.getMessage(), ex);
		}
		return count;
	}
}
