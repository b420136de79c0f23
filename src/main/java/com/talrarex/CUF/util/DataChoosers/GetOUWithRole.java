/*
 * Lists organizational unit names as data chooser rows, each holding OU and an empty USERS entry.
 * When getRole resolves the Role custom key, the list is limited to the units GetAllOUWithPosition
 * finds for that role; otherwise every unit from the finder is used. An optional filter, read from
 * the criteria entry named by VariableForDzial, prunes the list, and the page is cut in memory.
 * getDataChooserResultSize rebuilds its own list from the same sources and returns its length.
 */
package com.talrarex.CUF.util.DataChoosers;

import com.talrarex.database.DBManagement;
import com.talrarex.util.Tools;
import com.talrarex.util.form.datachooser.DataChooser;
import com.valdador.cuf.administartion.structure.OrganizationalUnitHelper;
import com.valdador.cuf.util.CUFFactory;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.util.FinderFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Data Chooser zwracajacy jednostki organizacyjne, opcjonalnie zawezone do jednostek posiadajacych podana role
 * 
 */
public class GetOUWithRole implements DataChooser {
	public static Logger log = Logger.getLogger(GetOUWithRole.class);
	/**
	 * Obtained once per instance and used by both methods for the unrestricted list.
	 */
	private OrganizationalUnitFinder ous = FinderFactory.getOrganizationalUnitFinder();

	public List<Map<String, String>> getDataChooserResult(int startItem,
			int limit, String orderProperty, String order,
			Map<String, String> criteria, 
			Map<String, String> customKeys) {

		log.trace("************************* GetOUWithRole Data Chooser ********************");

		List<OrganizationalUnit> allOu = null;
		List<Map<String, String>> allRows = null;
		List<String> allOUWithPosition = null;
		Vector<Map<String,String>> indeciesToRemove = null;

		try {

			indeciesToRemove = new Vector<Map<String, String>>();
			

			String roleId = customKeys.get("Role");
			
			Role role = CUFFactory.getRoleHelper().getRole(roleId);
			
			String VariableForDzial = customKeys.get("VariableForDzial");
			String organizationalUnit = null;
			
			// Names the criteria entry that holds the unit filter. With a role and no filter, every
			// unit for that role is listed.
			if(!Tools.isNullOrEmpty(VariableForDzial))
				organizationalUnit = criteria.get(VariableForDzial);
			
			allRows = new ArrayList<Map<String,String>>();
			
			if(role != null)
			{
				allOUWithPosition = GetAllOUWithPosition(role.getId());
				
				for(String OU:allOUWithPosition)
				{
					Map<String,String> oneRow = new HashMap<String,String>();
					// With a filter, a role unit is kept only when the filter contains its name,
					// ignoring case. Together with the prefix test below, only a name equal to the
					// filter, ignoring case, survives: filter SALES keeps Sales but drops Sales
					// North and Sal.
					if(Tools.isNullOrEmpty(organizationalUnit) || organizationalUnit.toUpperCase().contains(OU.toUpperCase())) {
                		oneRow.put("OU", OU);
                    	oneRow.put("USERS", "");
						allRows.add(oneRow);
					}
				}
			}
			else
			{
				allOu = ous.getAll();
				for(OrganizationalUnit ou:allOu)
				{
					Map<String,String> oneRow = new HashMap<String,String>();
					if(ou == null) continue;
                	oneRow.put("OU", ou.getName());
                	oneRow.put("USERS", "");
					allRows.add(oneRow);
				}
			}

			// Without a role only this prefix test applies, so filter SA keeps both Sales and
			// Sanitation.
			if(!Tools.isNullOrEmpty(organizationalUnit)) 
			{
				for(Map<String,String> oneRow:allRows)
				{
					String ouName = oneRow.get("OU");

					if (ouName.toUpperCase().startsWith(organizationalUnit.toUpperCase()) == false)
					{

						indeciesToRemove.add(oneRow);
					}
				}
			}
			
			// removeAll compares maps by content, so every row with a flagged row's name goes too.
			// Those rows fail the same test anyway, so the result is the same as dropping each
			// flagged row.
			allRows.removeAll(indeciesToRemove);
		
			// With 8 rows, startItem 5 and limit 10, the end is clamped to 8 and rows 5 to 7 are
			// returned; startItem 12 is past 8, resets to 0 and returns all 8.
			int nEndItem = startItem+limit;
			int nStartItem = startItem;
		
			if(nEndItem > allRows.size())
		        nEndItem = allRows.size();
		      
			if(nStartItem > nEndItem)
		        nStartItem = 0;
			
		   
			return (allRows.subList(nStartItem, nEndItem));

		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// Any failure yields null rather than an empty list.
			return null;
		}

	}

	/**
	 * Builds its own name list instead of calling getDataChooserResult, with the same role choice
	 * and the same contains and prefix tests; returns 0 on any exception.
	 */
	public int getDataChooserResultSize(Map<String, String> criteria, 
			Map<String, String> customKeys) {
		
		log.trace("************************* getDataChooserResultSize ********************");

		DBManagement dbm = null;
		List<String> allOU = null;
		// The filter is read from the criteria entry named by VariableForDzial, and the same
		// tests as in getDataChooserResult apply.
		String organizationalUnit = null;
		Vector<String> indeciesToRemove = null;

		try {
			dbm = new DBManagement();
			
			indeciesToRemove = new Vector<String>();
			
			String VariableForDzial = customKeys.get("VariableForDzial");
			if(!Tools.isNullOrEmpty(VariableForDzial))
				organizationalUnit = criteria.get(VariableForDzial);
			
			String roleId = customKeys.get("Role");
			
			Role role = CUFFactory.getRoleHelper().getRole(roleId);
			
			if(role != null)
			{
				allOU = GetAllOUWithPosition(role.getId());
				if(!Tools.isNullOrEmpty(organizationalUnit))
				{
					for(String ouName:allOU)
					{
						// In the role case a name may be flagged by both this test and the prefix
						// test; removeAll drops every occurrence either way.
						if(!organizationalUnit.toUpperCase().contains(ouName.toUpperCase()))
							indeciesToRemove.add(ouName);
					}
				}
			}
			else
			{
				allOU = new ArrayList<String>();
				List<OrganizationalUnit> ouList = ous.getAll();
				for(OrganizationalUnit organizationalUnitsTable : ouList)
                {
						allOU.add(organizationalUnitsTable.getName());
                }
			}

			if(!Tools.isNullOrEmpty(organizationalUnit)) 
			{
				for(String ouName:allOU)
				{
					if (ouName.toUpperCase().startsWith(organizationalUnit.toUpperCase()) == false)
					{

						indeciesToRemove.add(ouName);
					}
				}
			}

			allOU.removeAll(indeciesToRemove);
			
			return allOU.size();

		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return 0;
		} 
	}

	/**
	 * Collects the names of the units findByRoleId returns for the role id, in that order, keeping
	 * duplicates.
	 */
	private List<String> GetAllOUWithPosition(Long roleId) {
		OrganizationalUnitHelper eous = CUFFactory.getOrganizationalUnitHelper();
		
		List<String> names = new ArrayList<String>();
		
		for(OrganizationalUnit ou:eous.findByRoleId(roleId)) {
			names.add(ou.getName());
		}
		
		return names;
	}
	

}
