/*
 * Supplies a data chooser that finds the users of an organizational unit who hold any of a set of
 * roles. The unit name comes either from the form criterion named by the OUVariable key or
 * straight from the OUName key. Every unit returned for that name contributes its id, and the
 * roles key is split on ';'. The ids and roles go to the CUF user helper, and each returned user
 * id becomes a row with its real name. Paging and sort arguments are not applied, and
 * getDataChooserResultSize counts by calling getDataChooserResult.
 */
package com.talrarex.CUF.util.DataChoosers;

import com.talrarex.database.DBManagement;
import com.talrarex.util.Tools;
import com.talrarex.util.form.datachooser.DataChooser;
import com.valdador.cuf.administartion.user.UserHelper;
import com.valdador.cuf.util.CUFFactory;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanToPropertyValueTransformer;
import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

/***
 * 
 * Klasa wyszukująca użytkowników w danej jednostce organizacyjnej o wybranych rolach.
 * Parametry choosera:
 *  OUName lub OUVariable (nazwa pola formularza z nazwą jednostki)
 *  roles = role oddzielone znakiem ';'
 */


public class GetUsersInOUWithRole implements DataChooser
{
	public static Logger log = Logger.getLogger(GetUsersInOUWithRole.class);
	
	/**
	 * The unit finder is obtained once per chooser instance, when it is constructed.
	 */
	private OrganizationalUnitFinder ous = FinderFactory.getOrganizationalUnitFinder();	
	public List<Map<String, String>> getDataChooserResult(int nStartItem,int nLimit,
			String sOrderProperty,
			String sOrder,
			Map<String,String> mCriteria,
			Map<String,String> mCustomKeys) 
	{
		log.trace("************************* GetUsersInOUWithRole Data Chooser ********************");

		List<Map<String, String>> results = null; 
		DBManagement db = new DBManagement();
		
		try 
		{
			results = new ArrayList<Map<String, String>>();
			
			String OUVariable = mCustomKeys.get("OUVariable");
			String roles = mCustomKeys.get("roles");
			String OUName = null;
			
			// OUVariable takes precedence: when it is set, OUName is ignored even if it is also
			// given.
			if (!Tools.isNullOrEmpty(OUVariable))
			{
				OUName = mCriteria.get(OUVariable);
			}
			else
			{
				OUName = mCustomKeys.get("OUName");
			}
			
			List<OrganizationalUnit> OUTable = ous.findByName(OUName);
			// A missing unit returns null rather than an empty list, and getDataChooserResultSize
			// turns that into 0.
			if(OUTable == null || OUTable.size()==0)
			{
				log.warn("Jednostka organizacyjna o nazwie "+OUName+" nie istnieje w systemie");
				return null;
			}
			
			// BeanToPropertyValueTransformer reads the id bean property of each unit, so several
			// units sharing the name all take part in the lookup.
			List<Long> ouIds = (List<Long>) CollectionUtils.collect(OUTable,new BeanToPropertyValueTransformer("id"));
			// "role1;role2" becomes two role ids. A null roles key makes split throw, and the
			// catch below logs it and returns null.
			List<String>  roleIds = Arrays.asList(roles.split(";"));
			List<String> usersInOUWithRoles = GetUsersInOUWithRoles(ouIds, roleIds);
			
			if (usersInOUWithRoles==null || usersInOUWithRoles.isEmpty())
				return null;
			
			for (String userId : usersInOUWithRoles)
			{
				Map<String, String> oneResult = new HashMap<String, String>();
				String userInOUName = Tools.GetRealUserName(userId);
				oneResult.put("userId", userId);
				oneResult.put("userRealName", userInOUName);
				results.add(oneResult);
			}
			
		} 
		catch (Exception e) 
		{
			log.error(e.getMessage(), e);
			return null;
		}
		
		return results;
		
	}

	public int getDataChooserResultSize(Map<String, String> mCriteria,
			Map<String, String> mCustomKeys) 
	{
		log.trace("************************* getDataChooserResultSize ********************");
		// Counts the users found for these criteria and keys, independently of earlier calls.
		List<Map<String, String>> results = getDataChooserResult(0, 0, null, null, mCriteria, mCustomKeys);
		return results == null ? 0 : results.size();
	}

	
	private List<String> GetUsersInOUWithRoles(List<Long> ouIds, List<String> roleIds)
	{
		UserHelper eus = CUFFactory.getUserHelper();		
		return eus.getUsersInOusWithRoles(ouIds, roleIds);
		
	}	
	
}
