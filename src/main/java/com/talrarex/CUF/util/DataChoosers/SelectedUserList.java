/*
 * Supplies a data chooser that lists every user login with its real name, optionally led by one
 * extra row whose login is all logins joined by ';'. Rows are built from UsersManagement's sorted
 * login-to-name map. They are then filtered by the search text that the chooser servlet passes in
 * criteria, and cut to one page. getDataChooserResultSize counts by running the whole chooser with
 * a limit of Integer.MAX_VALUE.
 */
package com.talrarex.CUF.util.DataChoosers;

import com.talrarex.util.Tools;
import com.talrarex.util.UsersManagement;
import com.talrarex.util.form.datachooser.DataChooser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import org.apache.log4j.Logger;

public class SelectedUserList implements DataChooser {

	public static Logger log = Logger.getLogger(SelectedUserList.class);
	public List<Map<String, String>> getDataChooserResult(int nStartItem,
			int nLimit, String sOrderProperty, String sOrder,
			Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		log.trace("************************* SelectedUserList Data Chooser ********************");

		List<Map<String, String>> results = new ArrayList<Map<String, String>>();
		String queryKey = "";
		
		try {
			queryKey = mCriteria.get("GetDataChooserContentServlet_parameter_query");
			// Wildcards are removed before matching, so a query of only "*" or "%" becomes empty,
			// the later filter is skipped and every row is shown.
			if (queryKey != null && queryKey.compareTo("") != 0)
			{
				//usuniecie znakow wieloznacznych
				queryKey = queryKey.replace("*", "").replace("%", "");
				
			}
			String showAllLogins = mCustomKeys.get("showAllLogins");
			
			//pierwsza pozycj to bedzie zbior wszyskich logowan
			String allUser = "";
			SortedMap<String, String> allUsers = UsersManagement.getAllUserIdRealNamePairs(true);
			// The map is sorted, so the rows and the joined login string follow key order; logins
			// a and b give "a;b".
			for (Iterator iterator = allUsers.keySet().iterator(); iterator.hasNext();) 
			{				
				String key = (String) iterator.next();
				Map<String, String> oneResult = new HashMap<String, String>();
				
				oneResult.put("Login", key);
				oneResult.put("NazwiskoImie", allUsers.get(key));
				
				if (allUser.compareTo("") == 0)
				{
					allUser = key;
				}
				else
					allUser = allUser.concat(";").concat(key);
				
				results.add(oneResult);
			}
				
			// The combined row is added only when showAllLogins is "true" in any letter case and
			// there are at least two users. It is inserted at index 0 so it heads the list.
			if (!Tools.isNullOrEmpty(showAllLogins) && 
				showAllLogins.compareToIgnoreCase("true") == 0 && 
				results.size() > 1)
			{
				Map<String, String> oneResult = new HashMap<String, String>();
				oneResult.put("Login", allUser);
				oneResult.put("NazwiskoImie", "*");
				results.add(0,oneResult);
			}
			
			
		}
		catch( Exception e ){
			log.error(e.getMessage(), e);
		}
		// If the lookup threw, the rows gathered so far are still filtered and paged below.
		List<Map<String, String>> filteredResults = new ArrayList<Map<String,String>>();
		
		
		if (queryKey != null && queryKey.compareTo("") != 0)
		{
			log.debug("wyeliminowanie loginów nie pasujących do klucza ('"+queryKey+"')");
			for (int i = 0; i < results.size(); i++)
			{
				String imieNazwisko = results.get(i).get("NazwiskoImie").toLowerCase();
				queryKey = queryKey.toLowerCase();
				// Matching is a case-insensitive substring test on the real name only, so the
				// combined row named "*" never matches a non-empty query.
				if (imieNazwisko.indexOf(queryKey) > -1)
				{
					filteredResults.add(results.get(i));
				}
				
			}
		}
		else
		{
			log.debug("Nie ograniczam listy, klucz jest pusty");
			filteredResults = results;
		}

	  	int nEndItem = nStartItem + nLimit;
	  	int startItem = nStartItem;
	  	
        // The end is capped at the list size, and a start past it restarts at 0, so a page beyond
        // the data returns the list from its first row.
        if (nEndItem > filteredResults.size())
          	nEndItem = filteredResults.size();
        if (startItem > nEndItem)
          	startItem = 0;
        return filteredResults.subList(startItem, nEndItem);
	}
	
	  
	public int getDataChooserResultSize(Map<String, String> mCriteria,
			Map<String, String> mCustomKeys) {
		log.trace("************************* getDataChooserResultSize ********************");
		return getDataChooserResult(0, Integer.MAX_VALUE, null, null, mCriteria, mCustomKeys).size();
	}

}
