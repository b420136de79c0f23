/*
 * Builds the list of users shown on a user-picking page and forwards to one of two views. execute
 * picks the source from the userType request parameter: for delegation it first asks a custom
 * class named in the Shark properties, then falls back to users sharing the delegating user's
 * organizational units or to a native query of all active users; "ouUsers" reads organizational
 * units, "allUsers" queries all active users, and any other value builds a LIKE search from
 * request fields. Query-based modes go through getUserListFromQuerry, which maps rows to UserInfo,
 * while the other modes read names through the Shark admin interface. The list and destination are
 * put on the request, and "allUsers" forwards to showSearchUser, every other case to
 * showSearchedUser.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.hibernate.query.NamedParametersQuery;
import com.talrarex.util.Tools;
import com.talrarex.util.UserInfo;
import com.talrarex.util.UsersManagement;
import com.talrarex.util.classLoader.PlusClassLoader;
import com.talrarex.util.delegation.DelegationUsers;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.database.NativeSqlUtils;
import com.valdador.pwfl.util.FinderFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;

public class ShowGetsUsersAction extends Action
{
	static public Logger log = Logger.getLogger(ShowGetsUsersAction.class);
	
	public ActionForward execute (ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)
	{
		
		log.debug("******************************ShowGetsUsersAction********************");
		
		// The session user name is the one whose organizational units are read in the ouUsers
		// mode.
		HttpSession session = request.getSession(false);
		String sUserName = (String)session.getAttribute("username");
		
		//definicja danych
		String sQuerry = "";
        String userType = request.getParameter("userType");
        String destination = request.getParameter("destination");
        String groupId = request.getParameter("groupId");
		
		// Stays null when no mode fills it, such as a delegation request without
		// delegationUsernameId, and is then put on the request as null.
		ArrayList<UserInfo> alUserList = null;
		
		// A missing userType becomes empty, which falls through to the search branch at the end of
		// the chain.
		if (userType == null)
			userType = "";
		
		// Only the search branch creates this map; the all-users query runs with null parameters.
		Map<String, Object> params = null;
		
        // ustalamy sposób listy userów
		if (userType.equalsIgnoreCase("delegation"))
        {
            // delegujemy zadania
			
			// trzeba ustalić dla kogo chcemy wybrać zastępcę
			String delegationUsernameId = request.getParameter("delegationUsernameId");
			
			if (!Tools.isNullOrEmpty(delegationUsernameId))
			{
				// Delegation.UserListType selects the fallback source: "ouUsers", or all users for
				// any other value.
				String strUserListType = Shark.getInstance().getProperties().getProperty("Delegation.UserListType");
				
				// Returns null unless Delegation.CustomClass is set; a custom class that fails to
				// load yields an empty list, which is not null and so skips both fallbacks.
				alUserList = getDelegationUserList(request, sUserName, delegationUsernameId, destination, strUserListType);
				
				if (alUserList == null)
				{
					if (strUserListType != null && strUserListType.compareToIgnoreCase("ouUsers") == 0)
					{
						// wczytujemy tylko userów z OU na jakich znajduje się użytkownik
						alUserList = getOrgUnitsUserList(delegationUsernameId, destination);
						// userType is rewritten so the final forward matches the source actually
						// used; "ouUsers" leads to showSearchedUser.
						userType = ("ouUsers");
					}
					else
					{
						// sprawdzenie wykrywa ewentualne błędy w pliku konfiguracyjnym
						if (!Tools.isNullOrEmpty(strUserListType) && !strUserListType.equalsIgnoreCase("allUsers"))
						{
							// Any value other than empty or "allUsers" is only logged; the code
							// still falls back to all users.
							log.warn("Błąd w pliku shark.conf. Delegation.UserListType ma nieprawidlową wartość");
						}
						// wyszukujemmy w bazie wszystkich użytkowników, oprócz delegującego
						sQuerry = getAllUsersQuery(delegationUsernameId);
						userType = "allUsers";
					}
				}
				
				// usuwamy z alUserList usera delegującego
				if (alUserList != null)
				{
					// Walks backwards and stops at the first match, so only one entry for the
					// delegating user is removed.
					for (int i = alUserList.size() - 1; i >= 0; i--)
					{
						if (alUserList.get(i).getM_sUserName().equals(delegationUsernameId))
						{
							alUserList.remove(i);
							break;
						}
					}
				}
			}
			else
			{
				log.warn("Błąd - brak nazwy użytkownika, dla którego wybieramy zastępce.");
			}
        }
        else if (userType.equalsIgnoreCase("ouUsers"))
        {
        	// Uses the organizational units of the session user, not of a delegation target.
        	alUserList = getOrgUnitsUserList(sUserName, destination);
        }
        else if (userType.equalsIgnoreCase("allUsers"))
        {
        	// An empty id adds no exclusion, so every active user is listed.
        	sQuerry = getAllUsersQuery("");
        }
        else{
        	params = new HashMap<String, Object>();
        	sQuerry = getSearchUsersQuery(request, params);
        }

        // With no search field filled, getSearchUsersQuery still returns the bare select, so the
        // query runs over all rows of usertable without the active filter.
        if (!Tools.isNullOrEmpty(sQuerry)){
        	alUserList = getUserListFromQuerry(request, sQuerry, params, groupId, destination);
        }
		
		request.setAttribute("userList", alUserList);
		request.setAttribute("destination",destination);

		if (userType.compareToIgnoreCase("allUsers") == 0)
			return mapping.findForward("showSearchUser");
		
		return mapping.findForward("showSearchedUser");
	}
	
	/**
	 * Inserts "- " after the 22nd character when the string is longer than 22 and its trimmed form
	 * holds a run of at least 22 non-whitespace characters; a 30-character word becomes its first
	 * 22 characters, "- ", then the last 8. The split is always at index 22 of the untrimmed
	 * string, not at the start of the long run.
	 */
	protected static String divideTooLongTableField(String anyField){
		if((anyField.length()>22) && anyField.trim().matches(".*\\S{22,}+.*")) {
			String pre = anyField.substring(0,22);
			String post = anyField.substring(22);
			return pre + "- " + post;
		}
		return anyField;
	}
	
    /**
     * Loads className through PlusClassLoader, instantiates it with its no-argument constructor
     * and asks it for the login ids that may stand in for delegationUsernameId. Returns an empty
     * list when loading or instantiation fails, null when the class returns null, and otherwise
     * one UserInfo per id whose names Shark can read.
     */
    private static ArrayList<UserInfo> getCustomClassUserList(String delegationUsernameId, String destination, String className){
    	ArrayList<String> loginList = null;
    	ArrayList<UserInfo> userList = null;
    	DelegationUsers du = null;
    	
		PlusClassLoader plusClassLoader = new PlusClassLoader();

		try {
			// A class that does not implement DelegationUsers fails at the assignment below,
			// inside the try, and so also ends in the empty-list return.
			@SuppressWarnings("unchecked")
			Class<DelegationUsers> classDU =  (Class<DelegationUsers>)plusClassLoader.loadClass(className);
			du = classDU.newInstance();			
		}
		catch (Exception e) {
			log.error("Nie udało się wczytać klasy \"" + className + "\" Shark.conf - Delegation.CustomClass", e);
			userList = new ArrayList<UserInfo>();
			return userList;
		}
    	
		// pobieramy listę userów do tablicy stringów
    	loginList = du.getUsersList(delegationUsernameId);
    	if (loginList != null){
    		// jeśli pobrano coś zapełniamy listę poprawnych userów
    		userList = new ArrayList<UserInfo>();
    		
    		for (String userId : loginList)
    		{
    			UserInfo usersInfo = new UserInfo();
    	    	
    	    	// ustawiamy nazwę użytkownika
    	    	usersInfo.setM_sUserName(userId);
    	    		
    	    	// Both names are read before the entry is added, so a BaseException on either name
    	    	// drops that user from the list.
    	    	try {
    	    		// wyciągamy jego dane
    		    	
    		    		String sFirstName = Shark.getInstance().getAdminInterface().getUserGroupAdministration().getUserFirstName(userId);
    		    		usersInfo.setM_sUserFirstName(sFirstName);
    		    		
    		    		String sLastName = Shark.getInstance().getAdminInterface().getUserGroupAdministration().getUserLastName(userId);
    		    		usersInfo.setM_sUserLastName(sLastName);
    		
    		    	// zapisujemy czy kontynuować długi łańcuch akcji
    		    	usersInfo.setM_sSpecialValue(destination);
    				
    		    	//dodajemy usera
    		    	userList.add(usersInfo);
    		    	
    			} catch (BaseException e) {
    				// jeśli nie udało się pobrać usera opuszczamy go
    				log.warn("Błąd odczytu użytkownika o loginie: " + userId);
    			}
    	    }
    	}
    	
    	return userList;
    }
	
    /**
     * Collects the users of every organizational unit whose name matches one of the user's OUs
     * from UsersManagement.getUserOUs, which may include sUserName itself. Each user id appears
     * once, since a scan of the list built so far skips repeats. A failed name lookup is logged
     * and the user is still added with whatever names were set.
     */
    private ArrayList<UserInfo> getOrgUnitsUserList(String sUserName, String destination){
    	
    	DBManagement dbm = new DBManagement();
		UsersManagement um = new UsersManagement();
		
		ArrayList<String> alOus = um.getUserOUs(sUserName);
		
		ArrayList<UserInfo> userList = new ArrayList<UserInfo>();
		
		OrganizationalUnitFinder ous = FinderFactory.getOrganizationalUnitFinder();
		UserFinder userFinder = FinderFactory.getUserFinder();
		
		// Null OU names are skipped; findByName can return several units for one name, and users
		// are then looked up by each unit's symbol.
		for (int i = 0; i < alOus.size(); i++){
			String sOU = alOus.get(i);
			if (sOU != null){
//				i tu mamy zwróconą listę OU.
				List < OrganizationalUnit > alOUs = ous.findByName(sOU);
				
				for (OrganizationalUnit ou : alOUs ){
					
					List < User > users = userFinder.findByOU(ou.getSymbol());

					for (User user : users){
						
						String sUserId = user.getUserName();
						
						boolean userInList = false;
						
						// The scan does not stop on a match; userInList only has to become true.
						for (UserInfo u : userList) {
							if (sUserId.equals(u.getM_sUserName()))
								userInList = true;
						}
						
						if (!userInList)
						{
							UserInfo usersInfo = new UserInfo();
						
							usersInfo.setM_sUserName(sUserId);
							
							try {
									String sFirstName = Shark.getInstance().getAdminInterface().getUserGroupAdministration().getUserFirstName(sUserId);
									usersInfo.setM_sUserFirstName(sFirstName);
									
									String sLastName = Shark.getInstance().getAdminInterface().getUserGroupAdministration().getUserLastName(sUserId);
									usersInfo.setM_sUserLastName(sLastName);
						    } catch (BaseException e) {
								log.error(e.getLocalizedMessage(), e);
							}
							
							usersInfo.setM_sSpecialValue(destination);
							
							userList.add(usersInfo);
						}
					}
				}
			}
		}
		
		return userList;
    }
    
    public static ArrayList<UserInfo> getDelegationUserList(HttpServletRequest request, String sUserName, String delegationUsernameId, String destination, String userListType){
    	
    	String className = Shark.getInstance().getProperties().getProperty("Delegation.CustomClass");
    	
    	// jeśli wartość klasy nie jest nullem to używamy jej
    	ArrayList<UserInfo> userList = null;
    	if (!Tools.isNullOrEmpty(className)){
        	userList = getCustomClassUserList(delegationUsernameId, destination, className);
    	}
    	
    	return userList;
    }
    
    /**
     * Builds a native query for active users with the boolean literal from NativeSqlUtils; a
     * non-empty id adds an inequality on userid with single quotes doubled, so ab'c becomes
     * 'ab''c'.
     */
    private String getAllUsersQuery(String delegationUsernameId){
    	// query wyszukuje wszystkich aktywnych rekordów
        String query = "select * from usertable where active=" + NativeSqlUtils.getBooleanValue(true) + " ";
    	
        if (StringUtils.isEmpty(delegationUsernameId)==false)
		{ 
        	// jeśli wybieramy zastępcę wyrzucamy usera z listy
        	query += "and userid <> '"+delegationUsernameId.replace("'", "''")+"' ";
		}
        
        return query;
    }
    
    /**
     * Joins the non-empty search fields into upper-case LIKE conditions and stores the bound
     * patterns in params. Each value is upper-cased, * becomes the SQL % wildcard and the result
     * is wrapped in %, so "jo*n" as login binds "%JO%N%". With no field filled, the bare select is
     * returned and params stays empty.
     */
    private String getSearchUsersQuery(HttpServletRequest request, Map<String, Object> params){
    	String sUserLogin = request.getParameter("searchUserName");
		String sUserFirstName  = request.getParameter("searchUserFirstName");
		String searchUserLastName = request.getParameter("searchUserLastName");
		
		boolean bAdd= false;
		
        String sQuerry = "select * from usertable ";
        
        if(sUserLogin!=null && sUserLogin.compareToIgnoreCase("")!= 0)
	    {
        	sUserLogin = sUserLogin.toUpperCase();
        	sUserLogin = sUserLogin.replaceAll("[*]", "%");
        	   
    	    // bAdd is still false for the first field, so a given login always opens the WHERE
    	    // clause.
    	    if(!bAdd)	sQuerry = sQuerry + " where active=" + NativeSqlUtils.getBooleanValue(true) + " and ";
    	 
    		sQuerry = sQuerry+ " upper(userid) LIKE :userlogin";
    		params.put("userlogin",'%'+sUserLogin+'%');
    		
    		bAdd= true;
	    }
	    if(sUserFirstName!=null && sUserFirstName.compareToIgnoreCase("")!= 0)
	    {
    	    sUserFirstName =    sUserFirstName.toUpperCase();
    	    sUserFirstName = sUserFirstName.replaceAll("[*]", "%");
    	    
    	   	// After an earlier field the active test is repeated, e.g. login and first name give
    	   	// "... LIKE :userlogin and active=... and upper(firstname) LIKE :firstname".
    	   	if(!bAdd)	sQuerry = sQuerry + " where active=" + NativeSqlUtils.getBooleanValue(true) + " and ";
    	    else		sQuerry = sQuerry + " and active=" + NativeSqlUtils.getBooleanValue(true) + " and";
    	   
    		sQuerry = sQuerry + " upper(firstname) LIKE :firstname";
    		params.put("firstname",'%'+sUserFirstName+'%');
    		
    		bAdd= true;
	    }
	    if(searchUserLastName!=null  && searchUserLastName.compareToIgnoreCase("")!= 0)
	    {
    	    searchUserLastName=searchUserLastName.toUpperCase();
    	    searchUserLastName = searchUserLastName.replaceAll("[*]", "%");
    	   
    	    // These pieces end in "and" without a trailing space, but the next piece starts with a
    	    // space, so the SQL stays well formed.
    	    if(!bAdd)	sQuerry = sQuerry + " where active=" + NativeSqlUtils.getBooleanValue(true) + " and";
     	    else		sQuerry = sQuerry + " and active=" + NativeSqlUtils.getBooleanValue(true) + " and";

    		sQuerry = sQuerry + " upper(lastname) LIKE :lastname";
   		
    		params.put("lastname",'%'+searchUserLastName+'%' );
    		
    		bAdd=true;
    	}
    	return sQuerry;
    }
    
    /**
     * Runs the query through NamedParametersQuery with params bound by name and reads userid,
     * firstname and lastname as strings into UserInfo entries. Any exception is logged and the
     * list built so far is returned, so this method does not return null.
     */
    private ArrayList<UserInfo> getUserListFromQuerry(HttpServletRequest request, String sQuerry, Map<String, Object> params, String groupId, String destination){
    	ArrayList<UserInfo> userList = new ArrayList<UserInfo>();
    	
		try
		{
	        log.debug("Querry: "+sQuerry);
	        Map<String,Type> scalars=new HashMap<String,Type>();
	        scalars.put("userid",StandardBasicTypes.STRING);
	        scalars.put("firstname",StandardBasicTypes.STRING);
	        scalars.put("lastname",StandardBasicTypes.STRING);
	        
	        NamedParametersQuery namedParametersQuery=new NamedParametersQuery(sQuerry,params,null);
	        namedParametersQuery.setScalars(scalars);
	        List <Map <String,Object>>results = namedParametersQuery.list(0,0);
			
	        for(Map<String,Object> row: results)
	        {
	        	String userid= (String)row.get("userid");
	        	String firstname= (String)row.get("firstname");
	        	String lastname= (String)row.get("lastname");
	        	
				
				UserInfo usersInfo = new UserInfo();
        	
	        	// ustawiamy nazwę użytkownika
	        	usersInfo.setM_sUserName(userid);
	        	usersInfo.setM_sUserFirstName(firstname);
	        	usersInfo.setM_sUserLastName(lastname);
				
				// zapisujemy czy kontynuować długi łańcuch akcji
				usersInfo.setM_sSpecialValue(destination);
				
				// A non-empty groupId overwrites the destination just stored, so the view receives
				// the group id in the special value, and the request attribute is set again for
				// each row.
				if (!Tools.isNullOrEmpty(groupId))
				{
					// jeśli mamy grupę zapisujemy ją do ustawień by móc użyć w jsp
					usersInfo.setM_sSpecialValue(groupId);
					request.setAttribute("groupId",groupId);
				}
				
	        	userList.add(usersInfo);
			}
		}
		catch(Exception e)
		{
			log.error(e.getMessage(), e);
		}
		
		return userList;
    }
}
