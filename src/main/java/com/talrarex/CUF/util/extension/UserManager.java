/*
 * Looks up a user's positions and resolves position symbols to ids, finds the users who hold a
 * role through their positions, and keeps a Shark workflow group in step with that role.
 * addUsersWithRoleToGroup and deleteUsersWithRoleFromGroup both start from getUsersWithRole. That
 * method queries the position tables directly and keeps only user ids that Shark reports as
 * existing. Input or lookup problems raise CUFException, which is logged as a warning, and any
 * other exception is logged as an error; both are rethrown. getGroupsForUser reads Shark's user
 * and group tables through its own Hibernate transaction.
 */
package com.talrarex.CUF.util.extension;

import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.database.hibernate.query.SimpleQuery;
import com.talrarex.util.Tools;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.structure.StructureService;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanToPropertyValueTransformer;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;

public class UserManager {
	
	public static Logger log = Logger.getLogger(UserManager.class);
	
	/**
     * Get list of symbols of all positions for user
     * @param userId
     * @return
	 * @throws CUFException
     */
    public static List<String> getAllUserPositionSymbols(String userId) throws CUFException, Exception  {
 	   PositionFinder ps = FinderFactory.getPositionFinder();
 	   List<Position> positions = ps.findByUserName(userId);

 	   // The transformer reads the "symbol" property of each Position, so the list follows the
 	   // finder's order, and a user with no positions yields an empty list.
 	   return (List<String>) org.apache.commons.collections.CollectionUtils.collect(positions, new BeanToPropertyValueTransformer("symbol"));
    }

    /**
     * Get list of names of all positions for user
     * @param userId
     * @return
	 * @throws CUFException
     */
    public static List<String> getAllUserPositionNames(String userId) throws CUFException, Exception  {
 	   PositionFinder ps = FinderFactory.getPositionFinder();
 	   List<Position> positions = ps.findByUserName(userId);

 	   return (List<String>) org.apache.commons.collections.CollectionUtils.collect(positions, new BeanToPropertyValueTransformer("name"));
    }

    
    /**
     * Returns null when the structure service knows no position with this symbol; otherwise it
     * returns the position id as a string.
     */
    public static String getPositionIdForSymbol(String positionSymbol) throws CUFException, Exception {
    	StructureService ss = ServiceFactory.getStructureService();
    	Position p = ss.getPosition(positionSymbol);
    	if (p == null) return null;
    	return p.getId().toString();
}

    
	public static List<String> getUsersWithRole(String roleId) 
			throws CUFException, Exception {
		
		String query = "";
		Map<String, Type> scalars = null;
		SimpleQuery simpleQuery = null;
		List<Map<String, Object>> resultList = null;
		
		log.trace("************ getUsersWithRole(roleId="+
				roleId+") ************");
		
		List<String> usersWithRole = null;
		
		UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();

		try{
		    log.info("Pobieranie wszystkich uzytkownikow o roli "+roleId);
			
			usersWithRole = new ArrayList<String>();
			
			// The check sits inside the try, so a missing role id goes through the CUFException
			// branch and is logged as a warning before being rethrown.
			if (Tools.isNullOrEmpty(roleId)) {
				throw new CUFException("Nie podano identyfikatora roli");
			}
			
			// quotes are doubled so the role id stays inside the SQL string literal
	    	query = "SELECT DISTINCT uptab.userid " +
	    			"FROM pm_userposition as uptab " +
	    			"JOIN pm_positionrole as rtab ON " +
	    			"(uptab.positionid=rtab.positionid) " +
	    			"where rtab.roleid = '" + roleId.replace("'", "''") + "'";
	    	// DISTINCT collapses a user who gets the role through several positions, so a user on
	    	// positions P1 and P2, both mapped to role R, comes back once.
	    	log.info("Zapytanie: "+query);
	    	
	    	scalars = new HashMap<String, Type>();
			scalars.put("userid", StandardBasicTypes.STRING);
	    	
	    	simpleQuery = new SimpleQuery(query, scalars);
	    	resultList = simpleQuery.list(0, 0);
	    	
	    	// With no rows, the method returns an empty list, not null.
	    	if (resultList != null && resultList.size() > 0) {
	    		for (Map<String, Object> oneResult : resultList) {
	    			Object o = oneResult.get("userid");
		    		String userId = "";
	    			if (o == null) continue;
	    			userId = o.toString();
	    			if (Tools.isNullOrEmpty(userId)) continue;
	    			// Ids present in the position tables but unknown to Shark are dropped, so
	    			// every returned id can be used with the group calls below.
	    			if (!uga.doesUserExist(userId)) continue;
	    			usersWithRole.add(userId);
	    		}
	    	}
	    	return usersWithRole;
	    		    	
		    } catch (CUFException e) {
		    	log.warn(e.getMessage());
		    	throw e;
		    } catch (Exception e) {
		    	log.error(e.getMessage(), e);
		    	throw e;
		    }
	    	
	}
	
	
	public static void addUsersWithRoleToGroup(String roleId, String groupName, boolean bCreateGroup) 
			throws CUFException, Exception {
		
		log.trace("************ addUsersWithRoleToGroup(roleId="+
				roleId+", groupName="+groupName+", bCreateGroup="+bCreateGroup+") ************");
		
		UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
		
		List<String> usersWithRole = null;	
		
		int iAdded = 0;
		int iNotAdded = 0;
		
		try{
		    log.info("Dodawanie uzytkownikow o okreslonej roli do danej grupy");
			
		    // The group name is checked before the role query runs, so a blank name fails without
		    // touching the database.
		    if (Tools.isNullOrEmpty(groupName)) {
				throw new CUFException("Nie podano nazwy grupy");
			}
		    
		    usersWithRole = getUsersWithRole(roleId);	
			
			// Because this throws before the group check, a role with no users never causes a
			// group to be created.
			if ((usersWithRole == null)||(usersWithRole.size() == 0)) {
				throw new CUFException("W systemie nie znaleziono uzytkownikow o roli "+roleId);
			}
			
			log.info("W systemie znaleziono "+usersWithRole.size()+" uzytkownikow o roli "+roleId);
			
			if (!uga.doesGroupExist(groupName)) {
				if (!bCreateGroup) {
					throw new CUFException("Grupa o nazwie "+groupName+" nie istnieje w systemie");
				}
				//trzeba utworzyc grupe
				log.info("Grupa o nazwie "+groupName+" nie istnieje w systemie. Tworzenie grupy");
				// The group name is passed as both arguments to createGroup.
				uga.createGroup(groupName, groupName);
				log.info("Grupa o nazwie "+groupName+" utworzona w systemie");
			} else {
				log.info("Grupa o nazwie "+groupName+" istnieje w systemie");
			}
		    
			// Existing members are counted, not re-added; for 5 role holders of whom 2 are already
			// members, iAdded ends at 3 and iNotAdded at 2.
			for (String userId : usersWithRole) {
				if (uga.doesUserBelongToGroup(groupName, userId)){
					log.info("Uzytkownik o loginie "+userId+" nalezy juz do grupy "+groupName);
					iNotAdded++;
				} else {
					uga.addUserToGroup(groupName, userId);
					iAdded++;
					log.info("Dodano uzytkownika o loginie "+userId+" do grupy "+groupName);
				}
			}
			
			log.info("Ilosc dodanych uzytkownikow do grupy "+groupName+": "+iAdded);
			log.info("Ilosc niedodanych uzytkownikow do grupy "+groupName+": "+iNotAdded);
			
		} catch (CUFException e) {
			log.warn(e.getMessage());
			throw e;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw e;
		}
		
	}
	
	
	public static void deleteUsersWithRoleFromGroup(String roleId, String groupName, boolean bDeleteGroup) 
			throws CUFException, Exception {
		
		log.trace("************ deleteUsersWithRoleFromGroup(roleId="+
				roleId+", groupName="+groupName+", bDeleteGroup="+bDeleteGroup+") ************");
		
		UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
		
		List<String> usersWithRole = null;	
		
		int iDeleted = 0;
		int iNotDeleted = 0;
		
		String usersInGroup [] = null;
		
		try{
		    log.info("Usuwanie uzytkownikow o okreslonej roli z danej grupy");
			
		    if (Tools.isNullOrEmpty(groupName)) {
				throw new CUFException("Nie podano nazwy grupy");
			}
		    
		    // Unlike the add path, a missing group is always an error here, whatever bDeleteGroup
		    // is.
		    if (!uga.doesGroupExist(groupName)) {
				throw new CUFException("Grupa o nazwie "+groupName+" nie istnieje w systemie");
			}
		    
		    usersWithRole = getUsersWithRole(roleId);	
			
			if ((usersWithRole == null)||(usersWithRole.size() == 0)) {
				throw new CUFException("W systemie nie znaleziono uzytkownikow o roli "+roleId);
			}
			
			log.info("W systemie znaleziono "+usersWithRole.size()+" uzytkownikow o roli "+roleId);
			
			// Users with the role who are not in the group are only counted, so repeated calls
			// succeed and just raise iNotDeleted.
			for (String userId : usersWithRole) {
				if (!uga.doesUserBelongToGroup(groupName, userId)){
					log.info("Uzytkownik o loginie "+userId+" nie nalezy do grupy "+groupName);
					iNotDeleted++;
				} else {
					uga.removeUserFromGroup(groupName, userId);
					iDeleted++;
					log.info("Usunieto uzytkownika o loginie "+userId+" z grupy "+groupName);
				}
			}
			
			log.info("Ilosc usunietych uzytkownikow z grupy "+groupName+": "+iDeleted);
			log.info("Ilosc nieusunietych uzytkownikow z grupy "+groupName+": "+iNotDeleted);
			
			if (!bDeleteGroup) return;
			
			// Membership is read again after the removals, so the group is removed only if nobody
			// is left in it, including members who never had the role.
			usersInGroup = uga.getAllUsers(groupName);
			if ((usersInGroup == null)||(usersInGroup.length == 0)) {
				log.info("Grupa jest pusta. Usuwanie grupy");
				uga.removeGroup(groupName);
				log.info("Usunieto z systemu grupe o nazwie "+groupName);
			}
			
		} catch (CUFException e) {
			log.warn(e.getMessage());
			throw e;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw e;
		}
		
	}

	public static List<String> getGroupsForUser(String userId) throws Exception {
		Session hs = null;
		Transaction tx = null;
		try {
			hs = HibernateUtil.getSessionFactory().getCurrentSession();
			tx = hs.beginTransaction();
			// The left joins mean a known user with no group memberships returns one null entry,
			// while an unknown user id returns an empty list.
			String query = "select gt.groupid from usertable ut ";
			query = query + "left join usergrouptable ugt on ugt.userid=ut.objectid ";
			query = query + "left join grouptable gt on gt.objectid=ugt.groupid ";
			query = query + " where ut.userid=:userid";
			SQLQuery sql = hs.createSQLQuery(query);
			// The user id is bound as a named parameter, not concatenated into the SQL as in
			// getUsersWithRole.
			sql.setParameter("userid", userId);
			List<String> result = sql.list();
			tx.commit();
			return result;
		} catch(Exception e) {
			// Rollback runs only if the transaction started and is still active, since
			// beginTransaction itself may be what failed.
			if (tx != null && tx.isActive())
				tx.rollback();			
			log.error(e, e);
			throw e;
		} finally {
			// isOpen guards the close, because the current session may already be closed once the
			// transaction ends.
			if (hs != null && hs.isOpen()) {
				hs.close();
			}
		}
	}
	
	public void deleteUsers(List<String> userIds) throws BaseException{
		UserService us = ServiceFactory.getUserService();
		
		// Users are deleted one by one; an exception stops the loop, and users already deleted
		// stay deleted.
		for(String userId: userIds){
			us.deleteUser(userId);
		}
	}
}
