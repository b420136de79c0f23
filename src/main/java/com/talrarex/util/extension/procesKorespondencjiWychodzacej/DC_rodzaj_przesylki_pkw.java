/*
 * Serves a paged, searchable list of shipment kinds read from a virtual table, one single-entry
 * map per row keyed by the kind column. The page call keeps rows whose kind contains the query,
 * ignoring letter case, and selects a window of positions. It also stores the total in a static
 * count. The size call recounts the same rows for the same criteria. Both calls skip rows lacking
 * either the position or the kind value. On an exception, either call logs it and returns what it
 * had collected or counted until then.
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

public class DC_rodzaj_przesylki_pkw
{
	/**
	 * The static count is shared by all instances and requests and is only written by the page call.
	 * The size call counts the matching rows itself for the criteria it is given.
	 */
	static int size = 0;
	public static Logger log = LoggerFactory.getLogger(DC_rodzaj_przesylki_pkw.class);

	public ArrayList<HashMap<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty, String sOrder, Map<String,String> mCriteria,Map<String,String> mCustomKeys)
	{	
		log.trace("************************* DC_rodzaj_przesylki_pkw() ********************");

		ArrayList<HashMap<String, String>> results = new ArrayList<HashMap<String,String>>();
		
		try
		{
			// A missing query key throws here and the call returns an empty list. Uppercasing both
			// sides makes the match ignore letter case.
			String queryCriteria = mCriteria.get("GetDataChooserContentServlet_parameter_query").toUpperCase();
			String tableName = "tab_kw_rodzaje_przesylek";
			String columnName1 = "lp";
			String columnName2 = "rodzaj_przesylki";
		
			if (VTable.exists(tableName))
			{
				ArrayList<Record> listOfRecords = VRecord.getRecords(tableName);
				
				if(listOfRecords.size() > 0)
				{
					// With no query the stored lp value is the row's position, so the window
					// follows lp values as kept in the table rather than row order.
					if(queryCriteria.compareTo("") == 0)
					{
						int listSize = 0;
						
						for(Record res : listOfRecords)
						{
							if(res.getValue(columnName1) != null && res.getValue(columnName2) != null)
							{
								int lp = Integer.parseInt(res.getValue(columnName1).toString());
								// The window is the half-open range (nStartItem,
								// nStartItem+nLimit], e.g. 10 and 10 select positions 11 to 20.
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
									// Matches are renumbered 1, 2, 3 and so on in a fresh record,
									// so paging counts matches rather than their original lp
									// values.
									filteredListOfRecords.add(new Record());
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

	/**
	 * For the same criteria this equals the total from the page call. An empty query matches every
	 * complete row because contains with an empty string is always true.
	 */
	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) 
	{		
		return countRecords(mCriteria);
	}

	private static int countRecords(Map<String, String> mCriteria)
	{
		int count = 0;
		try
		{
			String queryCriteria = mCriteria.get("GetDataChooserContentServlet_parameter_query").toUpperCase();
			String tableName = "tab_kw_rodzaje_przesylek";
			if (VTable.exists(tableName))
			{
				for(Record res : VRecord.getRecords(tableName))
				{
					if(res.getValue("lp") != null && res.getValue("rodzaj_przesylki") != null
							&& res.getValue("rodzaj_przesylki").toString().toUpperCase().contains(queryCriteria))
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
