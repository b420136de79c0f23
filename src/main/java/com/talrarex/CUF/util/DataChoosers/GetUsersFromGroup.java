/*
 * Supplies a data chooser that lists the members of the group named by the "group" custom key.
 * Each row holds a login, its real name and a comma-joined list of the user's superiors.
 * getDataChooserResult builds the full list through UsersManagement and Tools, then cuts out one
 * page. getDataChooserResultSize applies the same skip rules to count rows without building them.
 * Both catch any exception, log it and return null or 0.
 */
package com.talrarex.CUF.util.DataChoosers;

import com.talrarex.util.Tools;
import com.talrarex.util.UsersManagement;
import com.talrarex.util.form.datachooser.DataChooser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class GetUsersFromGroup implements DataChooser
{
	public static Logger log = Logger.getLogger(GetUsersFromGroup.class);
	
	public List<Map<String, String>> getDataChooserResult(int nStartItem,int nLimit,
			String sOrderProperty,
			String sOrder,
			Map<String,String> mCriteria,
			Map<String,String> mCustomKeys) 
	{
		log.trace("************************* GetUsersFromGroup Data Chooser ********************");

		UsersManagement usersManagement = null;
		List<Map<String, String>> allResults = null;
		ArrayList<String> users = null;
		
		String group = mCustomKeys.get("group");

		try 
		{
			allResults = new ArrayList<Map<String, String>>();
			usersManagement = new UsersManagement();
			
			// An empty or missing group key is turned into an exception, so the catch below logs
			// it and the method returns null.
			if(Tools.isNullOrEmpty(group))
			{
				throw new NullPointerException("Grupa jest null");
			}
			
			users = usersManagement.GetAllUsersForGroup(group);
			
			for(String user : users)
			{
				if(Tools.isNullOrEmpty(user))
				{
					continue;
				}
				
				//PobierzNazwaImie  
				String realUserName =Tools.GetRealUserName(user);
				// Users without a real name are skipped, and getDataChooserResultSize skips them
				// too.
				if(Tools.isNullOrEmpty(realUserName))
				{
					continue;
				}
				
				//Lista przelozonych w postaci tekstu
				
				ArrayList<String> userSuperiors = UsersManagement.getUserSuperior(user);
				StringBuilder superiors = new StringBuilder("");
				
				for(String superior : userSuperiors)
				{
					if(Tools.isNullOrEmpty(superior))
					{
						continue;
					}
					
					// A comma goes in only once the builder already holds a name, so superiors a,
					// empty, b give "a,b" with no leading or doubled separator.
					if(!Tools.isNullOrEmpty(superiors.toString()))
					{
						superiors.append(",");
					}
					
					superiors.append(superior);
				}
				
				// Each row maps the fixed keys LOGIN, USERNAME and SUPERIORS to strings, and
				// SUPERIORS is an empty string when no non-empty superior remains.
				HashMap<String, String> row = new HashMap<String, String>();
				row.put("LOGIN",user);
				row.put("USERNAME",realUserName);
				row.put("SUPERIORS",superiors.toString());
				
				allResults.add(row);
			} 
			
			
			//paging			
			int nEndItem = nStartItem + nLimit;
			int nStart = nStartItem;
			
			
			// The end is capped at the list size, and a start past the end falls back to 0. With 5
			// rows, start 10 and limit 10, the end becomes 5, the start becomes 0 and all 5 rows
			// come back; start 2 with limit 2 gives rows 2 and 3.
			if (nEndItem > allResults.size()) 
			{
				nEndItem = allResults.size();
			}
			
			if (nStart > nEndItem)
			{
				nStart = 0;
			}
			
			// subList returns a view backed by allResults, not a copy.
			return allResults.subList(nStart, nEndItem);
			
			
		} 
		catch (Exception e) 
		{
			log.error(e.getMessage(), e);
		}
		return null;
	}//getDataChooserResult

	
	public int getDataChooserResultSize(Map<String, String> mCriteria,
			Map<String, String> mCustomKeys) 
	{
		log.trace("************************* getDataChooserResultSize ********************");
		
		String group = mCustomKeys.get("group");
		ArrayList<String> users = null;
		
		UsersManagement usersManagement = null;
		
		try 
		{
			usersManagement = new UsersManagement();
			
			
			if(Tools.isNullOrEmpty(group))
			{
				throw new NullPointerException("Grupa jest null");
			}
			
			// This counts only the users the result list keeps.
			users = usersManagement.GetAllUsersForGroup(group);
			// The skip test matches the two continue checks in getDataChooserResult, so the count
			// equals the number of rows that method would build.
			int count = 0;
			for(String user : users)
			{
				if(!Tools.isNullOrEmpty(user) && !Tools.isNullOrEmpty(Tools.GetRealUserName(user)))
				{
					count++;
				}
			}
			return count;
			
		} 
		catch (Exception e) 
		{
			log.error(e.getMessage(), e);
		}
		return 0;
	}

}
