/*
 * Stores and evaluates hierarchical, dot-separated rights held by users or groups, and builds SQL
 * restrictions on which archived documents a user may see. A right level is expanded by
 * getRightSubLevels into its lowercase prefixes, each stored as a Right record of type full (0) or
 * partial (1). addRight, deleteRight and clearRightsTree keep that tree consistent inside
 * Hibernate transactions, while checkRight reads it back, first for the resource itself and then
 * for each group GetGroups returns. GetDocClassConditionProtection turns the document-protection
 * conditions of a user and of each of their groups into SQL clauses joined with AND onto a
 * caller's query, and hasRightsToReadFile combines process keys, the class read right and those
 * clauses. The capitalized deprecated methods delegate to the newer ones and turn an SQLException
 * into NO_RIGHT.
 */
package com.talrarex.util;

import com.talrarex.database.authorization.Right;
import com.talrarex.database.authorization.RightsManager;
import com.talrarex.database.authorization.RightsManagerJdbc;
import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.database.hibernate.HibernateUtil;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
import com.valdador.pwfl.archive.DocumentProtection;
import com.valdador.pwfl.archive.DocumentProtectionService;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.SharkUtils;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.exception.ServiceException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;

public class Authorization  {

    /**
     * Uprawnienia sa hierarchiczne, poziomy oddzielone kropkami. Wynik
     * sprawdzenia uprawnienia przyjmuje wartosci:<br>
     * <b>0</b> - pelne uprawnienie na jednym z poziomow<br>
     * <b>1</b> - uprawnienie czesciowe<br>
     * <b>-1</b> - brak uprawnienia
     */
    public static final int nCHECK_DISABLED = -651234;
    /**
     * Values stored as a Right's type and returned by the checks: a full record on any prefix of a
     * level grants that level, a partial record means only something below it is granted.
     */
    public static final byte nFULL = 0;
    public static final byte NO_RIGHT = -1;
    public static final byte nPART = 1;
    private static final Logger LOG = Logger.getLogger(Authorization.class);

    /**
     * Grants rightLevel to the resource. Each prefix gets a record: missing ancestors are added as
     * partial, an existing full ancestor is downgraded to partial, and the last level is deleted
     * with its hierarchy and re-added as full. For example "System.Archive.Read" gives "system"
     * partial, "system.archive" partial and "system.archive.read" full.
     */
    public static void addRight(String rightLevel, String resourceId, boolean isResourceAGroup) {

        String[] rightSubLevels = getRightSubLevels(rightLevel);
        
        // The wildcard resource "*" is always handled as a non-group, so it is stored and looked
        // up under one flag whatever the caller passes.
        if (resourceId.compareTo("*") == 0)
            isResourceAGroup = false;
      
        Transaction transaction = null;
        try {      
            Session session = HibernateUtil.getSession();
            transaction = session.beginTransaction();
            
            for( int i = 0; i < rightSubLevels.length; i++)
            {    
                Right right = RightsManager.getRight(session, resourceId, isResourceAGroup, rightSubLevels[i]);
                if (right != null) {
                    if ((i + 1) == rightSubLevels.length) {
                        // Removing what getRightHierarchy returns for this level first means a
                        // re-grant replaces the old record and its stored descendants with a
                        // single full record.
                        deleteRight(session, right.getLevel(), resourceId, isResourceAGroup);
                        RightsManager.addRight(session, resourceId, isResourceAGroup, rightSubLevels[i], (byte) 0);
                    } else if (right.getType() == Authorization.nFULL) {
                        right.setType(Authorization.nPART);
                        RightsManager.changeRight(session, right);
                    }
                } else {
                    byte type = (i + 1 == rightSubLevels.length ? Authorization.nFULL : Authorization.nPART);
                    RightsManager.addRight(session, resourceId, isResourceAGroup, rightSubLevels[i], type);
                }
            }
            // All prefixes commit together; on a HibernateException the transaction is rolled back
            // and the exception rethrown, so a half-written hierarchy is not kept.
            transaction.commit();
            
        } catch (HibernateException he) {
            try {
                transaction.rollback();
            } catch (HibernateException he1) {
                LOG.error(he1.getMessage(), he1);
            }
            throw he;
        }
        
    }

    /**
     * @deprecated Uzycie metody 'addRight' zamiast tej
     * 
     */
    @Deprecated
    public static void AddRight(String rightLevel, String resourceId, boolean isResourceAGroup, boolean active) {
        
        addRight(rightLevel, resourceId, isResourceAGroup);
        
    }

    /**
     * Walks the prefixes from shortest to longest. A full record on any prefix returns nFULL at
     * once; a record on the exact level sets the result to its type, and non-full records on
     * shorter prefixes are ignored. Unless the resource is a group or skipGroupsCheck is set, the
     * same walk runs over every group of the resource, where a group's exact-level record
     * overwrites the result. Example: user holds "system.archive" partial, a group holds "system"
     * full, checking "System.Archive" returns 0.
     */
    public static int checkRight(Connection connection, String rightLevel, String resourceId, boolean isResourceAGroup, boolean skipGroupsCheck) throws SQLException {
        
        int result = Authorization.NO_RIGHT;
        

        if (resourceId.compareTo("*") == 0)
            isResourceAGroup = false;
        
        String[] rightSubLevels = getRightSubLevels(rightLevel);

        // One query loads all of the resource's rights keyed by level, so the loop below only does
        // map lookups.
        Map<String, Right> rights = getResourceRights(connection, resourceId, isResourceAGroup);

        for (int i = 0; i < rightSubLevels.length; i++) {
            final Right right = rights.get(rightSubLevels[i]);
            if (right != null) {
                if (right.getType() == Authorization.nFULL) {
                    return Authorization.nFULL;
                }
                if (i == rightSubLevels.length - 1) {
                    result = right.getType();
                }
            }
        }

        if (!isResourceAGroup && !skipGroupsCheck) {
            Vector<String> userGroups = GetGroups(connection, resourceId);
            for (String userGroup : userGroups) {
                Map<String, Right> groupRights = getResourceRights(connection, userGroup, true);
                for (int i = 0; i < rightSubLevels.length; i++) {
                    final Right right = groupRights.get(rightSubLevels[i]);
                    if (right != null) {
                        if (right.getType() == Authorization.nFULL) {
                            return Authorization.nFULL;
                        }
                        if (i == rightSubLevels.length - 1) {
                            result = right.getType();
                        }
                    }
                }
            }
        }
        
        return result;
    }

    /**
     * Keys each Right by its level; if two records share a level the later one in the list wins.
     */
    private static Map<String, Right> getRightsMap(List<Right> rights) {

        Map<String, Right> map = new HashMap<String, Right>();
        for (Right right : rights) {
            map.put(right.getLevel(), right);
        }
        return map;
    }

    /**
     * Public so callers can preload the maps once and then run the map-based checkRight many times
     * without more queries.
     */
    public static Map<String, Right> getResourceRights(Connection connection, String resource, boolean group) throws SQLException {

        return getRightsMap(RightsManagerJdbc.getRights(connection, resource, group));
    }

    /**
     * Checks the user's own rights first and returns at once on full. Each group map can still
     * grant full, which returns immediately, or raise the result to partial; a group without the
     * right never lowers what the user already has.
     */
    public static int checkRight(String level, Map<String, Right> userRights, List<Map<String, Right>> userGroupRights) {

        int result = Authorization.checkRight(level, userRights);

        if (result == Authorization.nFULL) {
            return result;
        }

        for (Map<String, Right> groupRight : userGroupRights) {

            int groupResult = Authorization.checkRight(level, groupRight);

            if (groupResult == Authorization.nFULL) {
                return groupResult;
            }
            if (groupResult == Authorization.nPART) {
                result = groupResult;
            }
        }

        return result;
    }

    /**
     * Same prefix walk as the connection-based check, over a preloaded map. Lookups use the
     * lowercased prefixes, so they match keys stored in lowercase as addRight stores them.
     */
    public static int checkRight(String level, Map<String, Right> rights) {

        String[] rightSubLevels = getRightSubLevels(level);

        int result = Authorization.NO_RIGHT;

        for (int i = 0; i < rightSubLevels.length; i++) {
            final Right right = rights.get(rightSubLevels[i]);
            if (right != null) {
                if (right.getType() == Authorization.nFULL) {
                    return Authorization.nFULL;
                }
                if (i == rightSubLevels.length - 1) {
                    result = right.getType();
                }
            }
        }

        return result;
    }

    /**
     * Opens its own connection and closes it in finally, also when the check throws.
     */
    public static int checkRight(String rightLevel, String resourceId, boolean isResourceAGroup, boolean skipGroupsCheck) throws SQLException {

        Connection connection = null;
        try {
            connection = DBUtils.connectToDB();
            return checkRight(connection, rightLevel, resourceId, isResourceAGroup, skipGroupsCheck);
        } finally {
            DBUtils.closeConnection(connection);
        }
    }

    /** An administrator holds the full right to the administration "System.Admin" (directly or through a group). */
    public static boolean checkIsUserAdmin(String username) {
        // CheckRight logs an SQLException and returns NO_RIGHT, so a database failure reports the
        // user as not an administrator.
        int right = CheckRight("System.Admin", username, false);
        return right == nFULL;
    }

    /**
     * @deprecated Uzycie metody checkRight(sRightType, sWho, bGroup, boolean bSkipGroupsCheck = false) zamiast tej
     * 
     */
    @Deprecated
    public static int CheckRight(String sRightType, String sWho, boolean bGroup) {

        // A logged SQLException becomes NO_RIGHT, so callers cannot tell a failed query from a
        // missing right.
        try {
            return checkRight(sRightType, sWho, bGroup, false);
        } catch (SQLException e) {
            LOG.error(e.getMessage(), e);
            return NO_RIGHT;
        }
    }

    /**
     * @deprecated Uzycie metody checkRight(sRightType, sWho, bGroup, bSkipGroupsCheck) zamiast tej
     * 
     */
    @Deprecated
    public static int CheckRight(String sRightType, String sWho, boolean bGroup, boolean bSkipGroupsCheck) {

        try {
            return checkRight(sRightType, sWho, bGroup, bSkipGroupsCheck);
        } catch (SQLException e) {
            LOG.error(e.getMessage(), e);
            return NO_RIGHT;
        }
    }
    
    /**
     * @deprecated Uzycie metody checkRight(connection, sRightType, sWho, bGroup, bSkipGroupsCheck = false) zamiast tej
     * 
     */
    @Deprecated
    public static int CheckRight(String sRightType, String sWho, boolean bGroup, Connection connection ) {

        // The caller's connection is used and left open; closing it stays with the caller.
        try {     
            return checkRight(connection, sRightType, sWho, bGroup, false);
        } catch (SQLException e) {
            LOG.error(e.getMessage(), e);
            return NO_RIGHT;
        }
    }

    /**
     * Returns true whenever it returns; a failure surfaces as the rethrown HibernateException
     * after rollback.
     */
    public static boolean deleteRight(String rightLevel, String resourceId, boolean isResourceAGroup) {

        Transaction transaction = null;
        try {      
            Session session = HibernateUtil.getSession();
            transaction = session.beginTransaction();
            deleteRight(session, rightLevel, resourceId, isResourceAGroup);
            transaction.commit();
            return true;
        } catch (HibernateException he) {
            try {
                transaction.rollback();
            } catch (HibernateException he1) {
                LOG.error(he1.getMessage(), he1);
            }
            throw he;
        }
    }

    /**
     * @param sQuerry
     * @param username
     * @param documentClassId
     * @return 
     */
    public static String GetDocClassConditionProtection(String sQuerry, String username, String documentClassId) {

        // The user's own conditions and then each group's conditions each add " and  (...) " to
        // sQuerry, so every list must let a document through, while entries inside one list are
        // joined with OR. Example: sQuerry " ", user condition C1, one group with C2 gives "  and
        // (C1 )  and  (C2 ) ".
        String conditionsQuery = "";
        DocumentProtectionService dps = SpringContext.getBean(DocumentProtectionService.class);
        // documentClassId is parsed as a number here, so a non-numeric id throws
        // NumberFormatException before any query text is built.
        List<DocumentProtection> conditions = dps.getDocumentProtectionForUser(username, false, new Long(documentClassId));
        conditionsQuery = generateDocClassConditionQuery(conditions, username);

        if (!conditionsQuery.isEmpty()) {
            sQuerry += " and  (" + conditionsQuery + " ) ";
        }

        // A connection is opened only to read the user's groups and is closed before the group
        // conditions are loaded.
        Connection con = null;
        Vector<String> groups = null;
        try {
            con = DBUtils.connectToDB();
            groups = GetGroups(con, username);
        } finally {
            DBUtils.closeConnection(con);
        }

        for (String group : groups) {
            conditions = dps.getDocumentProtectionForGroup(group, new Long(documentClassId));
            // Group conditions are still expanded with the user's name, so <USERNAME> and the OU
            // lookups refer to the user, not the group.
            conditionsQuery = generateDocClassConditionQuery(conditions, username);
            if (!conditionsQuery.isEmpty()) {
                sQuerry += " and  (" + conditionsQuery + " ) ";
            }
        }

        return sQuerry;
    }

    /**
     * @param users
     * @return 
     */
    private static String getUserDocumentsQuery(Set<String> users) {

        // With no users the clause only matches a file whose id is -1. Because the result is never
        // blank, generateDocClassConditionQuery always ORs some users clause onto its fragment.
        if (users.size() < 1) {
            return " pm_files.id in (-1)";
        }

        // Builds "(a.resourceid = 'u1' OR a.resourceid = 'u2')", doubling single quotes inside
        // each name so it stays one SQL literal.
        StringBuilder builder = new StringBuilder();
        for (String user : users) {
            if (builder.length() > 0) {
                builder.append(" OR ");
            }
            builder.append("a.resourceid = '");
            builder.append(StringUtils.replace(user, "'", "''"));
            builder.append("'");
        }
        builder.insert(0, "(");
        builder.append(")");

        // Selects files attached to processes that have an activity whose resource is one of the
        // users; join column names come from NativeDatabase and SharkUtils, so the text follows
        // the database in use.
        return "  pm_files.id in ( "
                + "select d.fileid from processes p join activities a "
                + "on (a.process = p." + NativeDatabase.getSharkObjectIdColumnName() + " ) "
                + "join pm_activity_document d on (p." + SharkUtils.getSharkIdColumn() + " = d.process) " + "where "
                + builder.toString() + ")";
    }

    /**
     * Zastępuje w warunku ciąg &lt;USERNAME&gt; nazwą użytkownika
     *
     * @return warunek - definicja kolekcji w ramach zapytania
     */
    private static String getCompareValuesQuery(DocumentProtection conditionTable, String userName) {

        // Every occurrence of <USERNAME> is replaced by the name with single quotes doubled; the
        // rest of the stored condition goes into the query as written.
        String condition = conditionTable.getCondition();
        if (condition.contains("<USERNAME>")) {
            condition = condition.replace("<USERNAME>", StringUtils.replace(userName, "'", "''"));
        }
        return condition;
    }

    
    private static Logger log = Logger.getLogger(Authorization.class);
    /**
     * Restrykcje wyszukiwania dokumentów dla typu klas , jakie zostały
     * zdefiniowane wzglednie zalogowanegol uzytkownika( warunki JDBC)
     *
     * @see DocumentProtection
     * @param conditions warunki dla danego typu klasy
     * @return warunek dla logowanego uzytkownika lub pusty skladnik warunek,
     * gdy w tabeli conditions nie ma restrykcji dla zalogowanego uzytkownika i
     * zdefiniowanej klasy typu dokumentów
     */
    private static String generateDocClassConditionQuery(List<DocumentProtection> conditions, String userName) {

        // Null or empty conditions give "", which makes the caller append no clause at all.
        if (conditions == null || conditions.size() == 0) {
            return "";
        }

        String conditionQuery = "";
        Set<String> activityUsers = new HashSet<String>();
        // Each entry is handled by type: compareValues adds its expanded condition with OR,
        // userProcessesDocuments adds the user, userOuProcessesDocuments adds every user of the
        // user's OUs, and userOuDocuments and userSubOuDocuments compare a column with OU names.
        // Entries of any other type add nothing.
        for (int p = 0; p < conditions.size(); p++) {
            DocumentProtection conditionTable = conditions.get(p);

            String conditionType = conditionTable.getConditionType();

            if ("compareValues".equalsIgnoreCase(conditionType)) {
                
                String condition = getCompareValuesQuery(conditionTable, userName);
                conditionQuery = conditionQuery.isEmpty() ? condition : conditionQuery + " OR " + condition;
                continue;
            } else if ("userProcessesDocuments".equalsIgnoreCase(conditionType)) {
                
                activityUsers.add(userName);
                continue;
            } else if ("userOuProcessesDocuments".equalsIgnoreCase(conditionType)) {
                
                List<User> ouUsers = null;
                try {
                    // A UserNotFoundException is logged and the entry then contributes no users.
                    ouUsers = Authorization.getAllUsersInUserOu(userName);
                } catch (UserNotFoundException e) {
                    log.error(e, e);
                } 
                if (ouUsers != null) {
                    for (User user : ouUsers) {
                        activityUsers.add(user.getUserName());
                    }
                }
                continue;
            }


            // For the OU types the stored condition is a column expression that each OU name is
            // compared against.
            if (conditionTable.getConditionType().equalsIgnoreCase("userOuDocuments")
                    || conditionTable.getConditionType().equalsIgnoreCase("userSubOuDocuments")) {
                StringBuffer sbSubQuery = new StringBuffer();
                String sCondition = conditionTable.getCondition();
                List<OrganizationalUnit> alUserOus = null;
                OrganizationalUnitFinder ous = FinderFactory.getOrganizationalUnitFinder();

                //Documents by user OU
                if (conditionTable.getConditionType().equalsIgnoreCase("userOuDocuments")) {
                    // An unknown user aborts the whole build here with a ServiceException, while
                    // the sub-OU branch below only logs and falls through to the is NULL clause.
                    try {
                        alUserOus = ous.findByUserName(userName);
                    } catch (UserNotFoundException e) {
                        log.error(e, e);
                        throw new ServiceException(e);
                    }
                }

                //Documents by user OU or SUB OU;
                if (conditionTable.getConditionType().equalsIgnoreCase("userSubOuDocuments")) {
                    try {
                        alUserOus = ous.getSubOrganizationalUnitsForUser(userName);
                    } catch (UserNotFoundException e) {
                        log.error(e, e);
                    } 
                }
                                
                // Example: column c with OUs "A" and "B" yields "((c='A') OR (c='B'))"; with no
                // OUs it yields "((c is NULL ))", so only documents with no OU value pass.
                if (alUserOus != null && alUserOus.size() > 0) {
                    for (OrganizationalUnit sUserOu : alUserOus) {
                        if (sbSubQuery.length() > 0) {
                            sbSubQuery.append(" OR ");
                        }
                        sbSubQuery.append("(");
                        sbSubQuery.append(sCondition);
                        sbSubQuery.append("=");
                        sbSubQuery.append("'" + StringUtils.replace(sUserOu.getName(), "'", "''") + "'");
                        sbSubQuery.append(")");
                    }
                } else {
                    sbSubQuery.append("(");
                    sbSubQuery.append(sCondition);
                    sbSubQuery.append(" is NULL )");
                }
                sbSubQuery.insert(0, "(");
                sbSubQuery.append(")");
                conditionQuery = conditionQuery.isEmpty() ? sbSubQuery.toString() : conditionQuery + " OR " + sbSubQuery.toString();

            }

        }
        // The users clause is appended last, after every other fragment, and is ORed with them.
        String usersQuery = getUserDocumentsQuery(activityUsers);
        if (StringUtils.isNotBlank(usersQuery)) {
            conditionQuery = conditionQuery.isEmpty() ? usersQuery : conditionQuery + " OR " + usersQuery;
        }
        
        return conditionQuery;
    }

    /**
     * Collects the symbols of all OUs the user belongs to and asks the UserFinder for every user
     * in those OUs; the list can include the user.
     */
    private static List<User> getAllUsersInUserOu(String userName) throws UserNotFoundException {
        

        OrganizationalUnitFinder ous = FinderFactory.getOrganizationalUnitFinder();
        List<OrganizationalUnit> ouList = ous.findByUserName(userName);
    
        UserFinder userFinder = FinderFactory.getUserFinder();
        List<String> ouSymbols = new ArrayList<String>();
        for(OrganizationalUnit ou : ouList) {
            ouSymbols.add(ou.getSymbol());
        }
        return userFinder.findByOUs(ouSymbols);
    }

    /**
     * Returns the group ids of a user through the Shark user and group tables. On an SQLException
     * it logs the query and returns the groups read so far, possibly none, so callers carry on
     * without group rights.
     */
    public static Vector<String> GetGroups(Connection con, String sUser) {
        Vector<String> vGroups = new Vector<String>();
        PreparedStatement stmt = null;
        String sQueryString = null;
        ResultSet rset = null;
        
        sQueryString = "SELECT grouptable.groupid FROM usergrouptable, usertable, grouptable WHERE "; 
        sQueryString+= "usertable.userid = ?";
        // The link table holds object ids, so both joins use the database-specific object id
        // column rather than the user and group names.
        sQueryString += " AND usertable."+NativeDatabase.getSharkObjectIdColumnName()+" = usergrouptable.userid";
        sQueryString += " AND grouptable."+NativeDatabase.getSharkObjectIdColumnName()+" = usergrouptable.groupid";

        try {
            stmt = con.prepareStatement(sQueryString);
            stmt.setString(1, sUser);
            rset = stmt.executeQuery();

            while (rset.next()) {
                    vGroups.add(rset.getString(1));
                }
        } catch (SQLException defunct) {
            LOG.error(sQueryString);
            LOG.error(defunct.getMessage(), defunct);
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException sqle) {
                    LOG.error(sqle.getMessage(), sqle);
                }
            }
        }
        return vGroups;
    }

    
    /**
     * @deprecated Uzycie metody listRights(session, rightLevel, bGroup) zamiast tej
     * 
     */
    @Deprecated
    public static Map<String, Integer> ListRight(Session session, String rightLevel, boolean bGroup) {
        
        // Every resource found is mapped to nFULL, so this map never reports a partial right.
        Set<String> resources = listRights(session, rightLevel, bGroup);
        Map<String, Integer> result = new HashMap<String, Integer>();
        for(String resource : resources) {
            result.put(resource, (int) Authorization.nFULL);
        }
       
        return result;
    }
    
    /**
     * @deprecated Uzycie metody listRights(rightLevel, bGroup) zamiast tej
     * 
     */
    @Deprecated
    public static Map<String, Integer> ListRight(String sRightType, boolean bGroup) {
        
        Set<String> resources = listRights(sRightType, bGroup);
        Map<String, Integer> result = new HashMap<String, Integer>();
        for(String resource : resources) {
            result.put(resource, (int) Authorization.nFULL);
        }
       
        return result;
    }
    
    /**
     * For each prefix of rightLevel, collects the resources that have a record at that prefix,
     * passing nFULL's value 0 as the type; a resource granted an ancestor therefore counts as
     * holding the level. The set merges resources found on several prefixes.
     */
    public static Set<String> listRights(Session session, String rightLevel, boolean forGroups) {
        
        String[] rightSubLevels = getRightSubLevels(rightLevel); 
        Set<String> result = new HashSet<String>();
        
        for(String rightFullLevel : rightSubLevels) {
            List<Right> rights = RightsManager.getRights(session, forGroups,  rightFullLevel, (byte) 0);
            for(Right right : rights) {
                result.add(right.getResourceId());
            }
        }

        return result;
    }
    /**
     * Runs the query in its own transaction; on a HibernateException it rolls back and rethrows.
     */
    public static Set<String> listRights(String rightLevel, boolean forGroups) {
        
        Transaction transaction = null;
        try {      
            Session session = HibernateUtil.getSession();
            transaction = session.beginTransaction();
            Set<String> result = listRights(session, rightLevel, forGroups);
            transaction.commit();
            return result;
        } catch (HibernateException he) {
            try {
                transaction.rollback();
            } catch (HibernateException he1) {
                LOG.error(he1.getMessage(), he1);
            }
            throw he;
        }
    }

    /**
     * Deletes every record getRightHierarchy returns. The flush sends these deletes to the
     * database before addRight inserts the same level again in this session.
     */
    private static void deleteRight(Session session, String rightLevel, String resourceId, boolean isResourceAGroup) {

        List<Right> rightsToDelete = RightsManager.getRightHierarchy(session, resourceId, isResourceAGroup, rightLevel);
        for(Right right : rightsToDelete) {
            RightsManager.deleteRight(session, right);
        }
        session.flush();
    }
    
    /**
     * Prunes the rights trees of every Shark group and then every user in one transaction. If the
     * user or group lists cannot be read, the BaseException is logged and nothing is cleared; a
     * HibernateException rolls back and is rethrown.
     */
    public static void clearRightsTree() {
        
        try {
            String[] allUsers = Shark.getInstance().getAdminInterface().getUserGroupAdministration().getAllUsers();
            String[] allGroups = Shark.getInstance().getAdminInterface().getUserGroupAdministration().getAllGroupnames();

            Session session = HibernateUtil.getSession();
            try {
                session.beginTransaction();

                for(String group : allGroups) {
                    LOG.debug("Czyszcze drzewo grupy: " + group);
                    clearRightsTree(session, group);
                }
                for(String user  : allUsers) {
                    LOG.debug("Czyszcze drzewo uzytkownika: " + user);
                    clearRightsTree(session, user);
                }

                session.getTransaction().commit();

            } catch (HibernateException h) {
                try {
                    session.getTransaction().rollback();
                } catch (HibernateException he) {
                    LOG.error(he.getMessage(), he);
                }
                throw h;
            }
            
        } catch(BaseException e) {
            LOG.error("Nie udało się pobrać wszystkich użytkowników", e);
        }
       
    }
    
    /**
     * Runs the depth-first check from every record of the resource and deletes each partial record
     * whose whole subtree holds no full record. Example: "a" partial and "a.b" partial with
     * nothing below are both deleted; adding "a.b.c" full keeps all three. The caller owns the
     * transaction.
     */
    public static void clearRightsTree(Session session, String resourceId) {

        LOG.debug("clearRightsTree started");

        List<Right> allRights = RightsManager.getAllRightForUser(session, resourceId);
        Set<Right> rightsToDelete = new HashSet<Right>();

        for(Right right : allRights) {
            doDFS(right, allRights, rightsToDelete);
        }

        LOG.debug("clearRightTree done. Nodes to delete: " + rightsToDelete.size());

        for(Right right : rightsToDelete) {
            RightsManager.deleteRight(session, right);
        }
    }
   
    public static void clearRightsTree(String resourceId) {
        
        Transaction transaction = null;
        try {      
            Session session = HibernateUtil.getSession();
            transaction = session.beginTransaction();
            clearRightsTree(session, resourceId);
            transaction.commit();
            
        } catch (HibernateException he) {
            try {
                transaction.rollback();
            } catch (HibernateException he1) {
                LOG.error(he1.getMessage(), he1);
            }
            throw he;
        }
    }
    
    /**
     * A full record, or any child whose subtree must be kept, makes the node kept (false).
     * Stopping at the first kept child leaves later siblings unvisited from here, but the outer
     * loop in clearRightsTree starts a walk from every record anyway.
     */
    private static boolean doDFS(Right right, List<Right> rights, Set<Right> rightsToDelete) {

        boolean deleteNode = true;

        if (right.getType() == Authorization.nFULL) {
            deleteNode = false;
            return false;
        }

        List<Right> children = findChilds(right, rights);
        for (Right r : children) {
            if (!doDFS(r, rights, rightsToDelete)) {
                deleteNode = false;
                return false;
            }
        }
        rightsToDelete.add(right);
        deleteNode = true;

        return true;
    }
    
    /**
     * Finds direct children only: the parent level, a literal dot and one segment without dots.
     * For parent "a.b", "a.b.c" matches and "a.b.c.d" does not.
     */
    private static List<Right> findChilds(Right right, List<Right> rights) {
        
        List<Right> children = new ArrayList<Right>();
        for (Right r : rights) {
            if (r.getLevel().matches(right.getLevel() + "[.][^.]+")) {
                children.add(r);
            }
        }
        return children;
    }
    
    /**
     * Lowercases the level, splits it on dots and builds the cumulative prefixes. "System.Admin"
     * gives ["system", "system.admin"]; a trailing dot is dropped by split, and an empty level
     * gives a single empty prefix.
     */
    public static String[] getRightSubLevels(String rightLevel) {
        
        String[] rightLevels = rightLevel.toLowerCase().split("\\.");
        String[] rightSubLevels = new String[rightLevels.length];
        
        for (int i = 0; i < rightLevels.length; i++) {
            StringBuilder rightFullLevel = new StringBuilder(rightLevels[0]);
            for (int j = 0; j < i; j++) {
                rightFullLevel.append('.');
                rightFullLevel.append(rightLevels[j+1]);
            }
            rightSubLevels[i] = rightFullLevel.toString().toLowerCase();
        }
        
        return rightSubLevels;
    }
   
    // ---- rights to open a file ----

    /**
     * Whether the user may read the file: through a process the file is attached to, when
     * processRightKey is that process's access key (ShaKey), or through the read right of the file's
     * document class ("System.Archive.DocClasses.ID.read") when the user's document-protection
     * conditions of that class let the document through. The conditions are checked on the document's
     * indexes, which point at its newest file, so an older version passes only through the process.
     */
    public static boolean hasRightsToReadFile(String userName, Long fileId, String processRightKey) {
        // A blank user name or a missing file id is refused before any connection is opened.
        if (StringUtils.isBlank(userName) || fileId == null) {
            return false;
        }
        Connection con = DBUtils.connectToDB();
        try {
            // The process-key route comes first: a key accepted by ShaKey for any process the file
            // is attached to grants reading at once, without class rights or document conditions.
            if (StringUtils.isNotBlank(processRightKey)) {
                com.valdador.pwfl.util.ShaKey keys = SpringContext.getBean(com.valdador.pwfl.util.ShaKey.class);
                try (PreparedStatement ps = con.prepareStatement("select p.id from pm_activity_document d join processes p on p."
                        + NativeDatabase.getSharkObjectIdColumnName() + " = d.process where d.fileid = ?")) {
                    ps.setLong(1, fileId);
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            if (keys.isCorrect(processRightKey, rs.getString(1))) {
                                return true;
                            }
                        }
                    }
                }
            }
            Long docClassId = null;
            // A file with no row, or with no class, leaves docClassId null and is refused below.
            try (PreparedStatement ps = con.prepareStatement("select docclassid from pm_files where id = ?")) {
                ps.setLong(1, fileId);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        docClassId = (Long) rs.getObject(1);
                    }
                }
            }
            // Holding the class read right is required before the protection conditions are
            // checked.
            if (docClassId == null || !hasRightsToDisplayDocumentByLink(docClassId, userName)) {
                return false;
            }
            // Each document class keeps its indexes in a table named from its numeric id.
            String indexTable = "pm_idx000" + docClassId;
            // Passing " " as the base makes the result either " " alone or " " followed by the "
            // and (...)" clauses, so it can be appended directly after the file id test.
            String conditions = GetDocClassConditionProtection(" ", userName, String.valueOf(docClassId));
            try (PreparedStatement ps = con.prepareStatement("select 1 from " + indexTable + " join pm_files on pm_files.id = "
                    + indexTable + ".fileid where pm_files.id = ?" + conditions)) {
                ps.setLong(1, fileId);
                try (ResultSet rs = ps.executeQuery()) {
                    // Any row means the file's index entry exists and satisfies every protection
                    // clause.
                    return rs.next();
                }
            }
        } catch (SQLException e) {
            // Any SQL failure is logged and treated as no access.
            LOG.error(e.getMessage(), e);
            return false;
        } finally {
            DBUtils.closeConnection(con);
        }
    }

    /** Whether the user holds the read right of the document class (directly or through a group). */
    public static boolean hasRightsToDisplayDocumentByLink(Long docClassId, String userName) {
        if (docClassId == null || StringUtils.isBlank(userName)) {
            return false;
        }
        // A partial read right also counts, since it means some level below the class's read right
        // is granted.
        int right = CheckRight("System.Archive.DocClasses." + docClassId + ".read", userName, false);
        return right == nFULL || right == nPART;
    }
}
