/*
 * Supplies the rows and the row count for a data chooser pick list in a workflow form. Each public
 * call first loads its settings from customKeys into the instance fields. It then picks a source
 * from the variable extended attribute. "ROLEUSERS" unions users found through role, group,
 * subordinate and superior entries of the activity extended attribute, looks up their names in one
 * Shark transaction, filters them by criteria, then sorts and pages them. "USERLIST" pages users
 * straight from UsersManagement. Any other value becomes a list of text lines that is filtered and
 * paged.
 */
package com.talrarex.util.workflowData;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DelegatedActivitiesTable;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.Tools;
import com.talrarex.util.UsersManagement;
import com.talrarex.util.XpdlPackageManager;
import com.talrarex.util.comparators.UserDataBeanComparator;
import com.talrarex.util.form.datachooser.DataChooser;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.UserTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;

/**
 * The fields are shared by every call on an instance: setCustomValues overwrites most of them per
 * call, while sDelegatedUserName and mActivityContext carry over between calls.
 */
public class GetFormValues implements DataChooser{

    public static Logger log = Logger.getLogger(GetFormValues.class);

    /**
     * Raw attribute text for the chooser's variable; "ROLEUSERS", "USERLIST", "<variableName>" or
     * literal lines select the source used in getDataChooserResult.
     */
    private String sVariableExtendedAttributeValue;
    /**
     * Activity extended attribute text, parsed into key/value lines by getUserListForRoleusers.
     */
    private String sActivityExtendedAttributeValue;
    /**
     * Id of the form field being chosen; also used as the result column key and as the criteria
     * key for value filtering.
     */
    private String sWorkflowVariableId;
    private String sWorkflowVariableValue;
    private String sUserName;
    /**
     * When non-blank, this replaces sUserName in the <USERPOSITIONSYMBOL> and <USERNAME> lookups;
     * only the ROLEUSERS branches set it, from an activity delegation.
     */
    private String sDelegatedUserName;
    private String sProcessId;
    private String sActivityId;
    /**
     * Lazily loaded activity context, reused by the variable lookups in the
     * getUsersForEAValueKey_* methods and getValueList.
     */
    private Map<String,Object> mActivityContext;

    public String getSVariableExtendedAttributeValue() {
        return sVariableExtendedAttributeValue;
    }

    public String getSActivityExtendedAttributeValue() {
        return sActivityExtendedAttributeValue;
    }

    public String getSWorkflowVariableId() {
        return sWorkflowVariableId;
    }

    public String getSWorkflowVariableValue() {
        return sWorkflowVariableValue;
    }

    public String getSUserName() {
        return sUserName;
    }
    
    public String getSDelegatedUserName() {
            return sDelegatedUserName;
    }

    public String getSProcessId() {
        return sProcessId;
    }

    public String getSActivityId() {
        return sActivityId;
    }

    /**
     * Values set through these setters are replaced by the next setCustomValues call, which both
     * public methods make first; a key absent from customKeys leaves its field null.
     */
    public void setSVariableExtendedAttributeValue(String variableExtendedAttributeValue) {
        sVariableExtendedAttributeValue = variableExtendedAttributeValue;
    }

    public void setSActivityExtendedAttributeValue(String activityExtendedAttributeValue) {
        sActivityExtendedAttributeValue = activityExtendedAttributeValue;
    }

    public void setSWorkflowVariableId(String workflowVariableId) {
        sWorkflowVariableId = workflowVariableId;
    }

    public void setSWorkflowVariableValue(String workflowVariableValue) {
        sWorkflowVariableValue = workflowVariableValue;
    }

    public void setSUserName(String userName) {
        sUserName = userName;
    }
    
    public void setSDelegatedUserName(String sDelegatedUserName) {
            this.sDelegatedUserName = sDelegatedUserName;
    }

    public void setSProcessId(String processId) {
        sProcessId = processId;
    }

    public void setSActivityId(String activityId) {
        sActivityId = activityId;
    }

    /**
     * Loads the context for sProcessId and sActivityId on first use; a null or empty map counts as
     * not loaded, so an empty context is fetched again on each call.
     */
    private Map<String,Object> getActivityContext(){
        if(mActivityContext==null || mActivityContext.size()<1){
             mActivityContext = SharkFunctions.getActivityContext(sProcessId, sActivityId);
        }
        return mActivityContext;

    }

    /**
     * Each key equals the field name it fills. sDelegatedUserName and mActivityContext are not
     * touched here, so values from an earlier call on the same instance stay in place.
     */
    private void setCustomValues(Map<String, String> customKeys) {
        log.debug("****************************** GetFormValues.setCustomValues ******************************");
        sVariableExtendedAttributeValue = customKeys.get("sVariableExtendedAttributeValue");
        sActivityExtendedAttributeValue = customKeys.get("sActivityExtendedAttributeValue");
        sUserName = customKeys.get("sUserName");
        sWorkflowVariableId = customKeys.get("sWorkflowVariableId");
        sWorkflowVariableValue = customKeys.get("sWorkflowVariableValue");
        sProcessId = customKeys.get("sProcessId");
        sActivityId = customKeys.get("sActivityId");
    }

    /**
     * Unions the users of each comma-separated role name, resolved within the package and process
     * definition of sProcessId. If the attribute map also has an ou or OU entry, only users in the
     * named organizational units are kept. That filter applies to role users only, not to group,
     * subordinate or superior users.
     */
    private Set<String> getUsersForEAValueKey_Role(Map<String, String> mEAValueMap, String sEALine_Value, Map<String, String> criteria) throws BaseException {
        log.debug("****************************** GetFormValues.getUsersForEAValueKey_Role ******************************");
        ArrayList<String> alUserNameList;
        Set<String> usersSet = new HashSet<String>();
        // Example: "Mgr_<USERPOSITIONSYMBOL>,Clerk" for a user holding positions with symbols A
        // and B looks up the roles Mgr_A, Mgr_B and Clerk.
        String[] sValueSplit = sEALine_Value.split(",");
        PositionFinder ps = FinderFactory.getPositionFinder();
        for (String sRole : sValueSplit) {
            if (sRole.indexOf("<USERPOSITIONSYMBOL>") > -1) {
                List<Position> alUserPositions = null;
                // The delegate's positions take precedence over the current user's when a
                // delegation was found.
                if (StringUtils.isNotBlank(sDelegatedUserName)) {
                        alUserPositions = ps.findByUserName(sDelegatedUserName);
                } else {
                        alUserPositions = ps.findByUserName(sUserName);
                }
                for (Iterator jt = alUserPositions.iterator(); jt.hasNext();) {
                    Position positionsTable = (Position) jt.next();
                    String sPosSymbol = positionsTable.getSymbol();
                    // The role name is rebuilt per position, so a user with several positions
                    // contributes several roles from one entry.
                    String sRoleReplaced = sRole.replaceAll("(<USERPOSITIONSYMBOL>)", sPosSymbol);
                    log.debug("GetAllUsersForRole with suffix: " + sRoleReplaced);
                    UsersManagement usersManagement = new UsersManagement();
                    String processDefId = SharkFunctions.getProcessDefId(sProcessId);
                    String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(processDefId);
                    Role role = ServiceFactory.getRoleService().getRole(packageId, processDefId, sRoleReplaced);
                    // a position whose role is not in this process adds no users
                    if (role != null) {
                        usersSet.addAll(usersManagement.GetAllUsersForRole(role.getId()));
                    }
                    log.debug("GetAllUsersForRole with suffix: Done");
                }
            } else {
                // A role without the placeholder is used as written.
                log.debug("GetAllUsersForRole: " + sRole);
                UsersManagement usersManagement = new UsersManagement();
                String processDefId = SharkFunctions.getProcessDefId(sProcessId);
                String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(processDefId);
                Role role = ServiceFactory.getRoleService().getRole(packageId, processDefId, sRole);
                alUserNameList = usersManagement.GetAllUsersForRole(role.getId());
                log.debug("GetAllUsersForRole: Done");
                usersSet.addAll(alUserNameList);
            }
        }

        // The OU filter runs only when an ou or OU key is present, with either spelling.
        if (mEAValueMap.containsKey("ou") || mEAValueMap.containsKey("OU")) {
            // The upper-case key wins; the lower-case value is read only when the upper-case value
            // is null or empty.
            String sLineValue = mEAValueMap.get("OU");
            if (Tools.isNullOrEmpty(sLineValue)) {
                sLineValue = mEAValueMap.get("ou");
            }
            log.debug("Filtering by ou: " + sLineValue);
            DBManagement dbm = new DBManagement();
            Set<String> ouUserIdsSet = new HashSet<String>();
            // 1. {OU} wystepuje tutaj po przecinku
            String[] sLineValueSplit = sLineValue.split(",");
            for (String sOUVariable : sLineValueSplit) {
                // 2. pobierana jest wartosc zmiennej dla OU z kryteriow lub z ActivityContext
                log.debug("Get variable for ou: " + sOUVariable);
                // The criteria map takes precedence over the activity context for the same
                // variable name.
                String sOUNames = criteria.get(sOUVariable);
                log.debug("Variable for ou :" + sOUNames);
                if (Tools.isNullOrEmpty(sOUNames)) {
                    log.debug("NO Variable for ou: " + sOUNames + " getting from ActivityContext");
                    sOUNames = (String) getActivityContext().get(sOUVariable);
                    log.debug("Variable for ou: " + sOUNames);
                }
                if (!Tools.isNullOrEmpty(sOUNames)) {
                    OrganizationalUnitFinder ous = FinderFactory.getOrganizationalUnitFinder();
                    UserFinder userFinder = FinderFactory.getUserFinder();
                    // One variable may hold several unit names separated by semicolons, for
                    // example "Sales;IT". Each name may match several units, and the users of all
                    // of them are collected.
                    String[] sOUNamesTab = sOUNames.split(";");
                    for (String sOUName : sOUNamesTab) {
                        log.debug("Get ou by name: " + sOUName);
                        if (!Tools.isNullOrEmpty(sOUName)) {
                            List<OrganizationalUnit> alOUs = ous.findByName(sOUName);
                            for (Iterator jt = alOUs.iterator(); jt.hasNext();) {
                                OrganizationalUnit organizationalUnitsTable = (OrganizationalUnit) jt.next();
                                // 3. pobierane sa nazwy uzytkownikow nalezacych do jednostek o podanej nazwie
                                List<User> alTempUserList = userFinder.findByOU(organizationalUnitsTable.getSymbol());
                                for (Iterator it = alTempUserList.iterator(); it.hasNext();) {
                                    User user = (User) it.next();
                                    ouUserIdsSet.add(user.getUserName());
                                }
                            }
                        }
                    }
                }
            }
            // This intersects the role users with the unit users. If no unit variable resolves to
            // a value, ouUserIdsSet stays empty and every role user is dropped.
            usersSet.retainAll(ouUserIdsSet);
            log.debug("Filtering by ou: Done");
        }
        return usersSet;
    }

    /**
     * Unions the users of each comma-separated group name; no unit filtering or placeholder
     * substitution is applied here.
     */
    private Set<String> getUsersForEAValueKey_Group(String sEALine_Value) throws BaseException {
        log.debug("****************************** GetFormValues.getUsersForEAValueKey_Group ******************************");
        ArrayList<String> alUserNameList;
        String[] sValueSplit = sEALine_Value.split(",");
        UsersManagement usersManagement = new UsersManagement();
        Set<String> usersSet = new HashSet<String>();
        for (String sGroup : sValueSplit) {
            log.debug("GetAllUsersForGroup: " + sGroup);
            alUserNameList = usersManagement.GetAllUsersForGroup(sGroup);
            log.debug("GetAllUsersForGroup: Done");
            usersSet.addAll(alUserNameList);
        }
        return usersSet;
    }

    /**
     * sEALine_Value is a single variable name whose value is a user name. The method returns the
     * users of positions whose higherPosition is one of that user's positions, so only one level
     * down is collected.
     */
    private Set<String> getUsersForEAValueKey_Subordinate(String sEALine_Value, Map<String, String> criteria) {
        log.debug("****************************** GetFormValues.getUsersForEAValueKey_Subordinate ******************************");
        String sUserId = criteria.get(sEALine_Value);
        PositionFinder ps = FinderFactory.getPositionFinder();
        // The criteria value is used first; a blank value falls back to the activity context.
        if (StringUtils.isBlank(sUserId)) {
            log.debug("NO Variable, getting from ActivityContext");
            sUserId = (String) getActivityContext().get(sEALine_Value);
            log.debug("Variable for: " + sUserId);
        }

        List<Long> hIds = new ArrayList<Long>();
        List<Position> alUserPositionTable = ps.findByUserName(sUserId);
        for (Iterator it = alUserPositionTable.iterator(); it.hasNext();) {
            Position userPositionTable = (Position) it.next();
            hIds.add(userPositionTable.getId());
        }
        Set<String> usersSet = new HashSet<String>();
        DetachedCriteria dc = DetachedCriteria.forClass(Position.class);
        // With no positions for the user, no criteria query is run and the empty set is returned.
        if (!hIds.isEmpty()) {
            dc.add(Restrictions.in("higherPosition.id", hIds));
            List<Position> alLowerPositionsTable = ps.findByCriteria(dc);
            for (Iterator it = alLowerPositionsTable.iterator(); it.hasNext();) {
                Position lowerPositionsTable = (Position) it.next();
                if (lowerPositionsTable != null) {
                    // The position is fetched again by id, and only a non-null result contributes
                    // its user's name.
                    Position userPositionTable = ps.getPosition(lowerPositionsTable.getId(), "user");
                    if (userPositionTable != null) {
                        usersSet.add(userPositionTable.getUser().getUserName());
                        log.debug("Podwladny: " + userPositionTable.getUser().getUserName());
                    }
                }
            }
            return usersSet;
        } else {
            return usersSet;
        }

    }

    /**
     * Each comma-separated entry is either "<USERNAME>", matched case-insensitively, or a variable
     * name resolved from criteria and then from the activity context. For every position of the
     * resolved user, the user of its higher position is added. Example: "<USERNAME>,approver"
     * yields the superiors of the current or delegated user and of the user named by the variable
     * approver.
     */
    private Set<String> getUsersForEAValueKey_Superior(String sEALine_Value, Map<String, String> criteria) {
        log.debug("****************************** GetFormValues.getUsersForEAValueKey_Superior ******************************");
        DBManagement dbm = new DBManagement();
        Set<String> usersSet = new HashSet<String>();
        String[] sEALine_Values = sEALine_Value.split(",");
        for (String sSubUser : sEALine_Values) {
            String sUserValue = "";
            if (sSubUser != null && sSubUser.compareToIgnoreCase("<USERNAME>") == 0) {
                if (!Tools.isNullOrEmpty(sDelegatedUserName)) {
                        sUserValue = sDelegatedUserName;
                } else {
                        sUserValue = sUserName;
                }
            } else {
                sUserValue = criteria.get(sSubUser);
                if (Tools.isNullOrEmpty(sUserValue)) {
                    log.debug("NO Variable, getting from ActivityContext");
                    sUserValue = (String) getActivityContext().get(sSubUser);
                    log.debug("Variable: " + sUserValue);
                }
            }
            PositionFinder ps = FinderFactory.getPositionFinder();
            List<Position> alUserPositionTable = ps.findByUserName(sUserValue, "higherPosition", "higherPosition.user");
            for (Iterator it = alUserPositionTable.iterator(); it.hasNext();) {
                Position positionsTable = (Position) it.next();
                // Positions without a higher position, such as the top of a hierarchy, add
                // nothing.
                if (positionsTable.getHigherPosition() != null) {
                    Position higherPositionsTable = positionsTable.getHigherPosition();
                    if (higherPositionsTable != null) {
                        usersSet.add(higherPositionsTable.getUser().getUserName());
                        log.debug("Przelozony: " + higherPositionsTable.getUser().getUserName());
                    }
                }
            }
        }
        return usersSet;
    }

    /**
     * Reads first and last names for every user name in one Shark user transaction, then keeps the
     * users that pass every non-empty criterion. The result order follows the set's iteration
     * order; sorting happens in sortTrimFormatUserList.
     */
    private List<UserDataBean> parseAndFilterUserList(Set<String> allUsersSet, Map<String, String> criteria) throws BaseException{
        List<UserDataBean> userDataList = new ArrayList<UserDataBean>();
        /** Pobranie informacji o userach */
        UserGroupAdministration userGroupAdministration = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
        UserTransaction ut = null;
        try
        {
                ut = Shark.getInstance().createUserTransaction();
                for (String sUserId : allUsersSet) {
                    try
                    {
                        String sUserFirstName =  userGroupAdministration.getUserFirstName(ut, sUserId);
                        String sUserLastName =  userGroupAdministration.getUserLastName(ut, sUserId);
                        UserDataBean userDataBean = new UserDataBean();
                        userDataBean.setSUserName(sUserId);
                        userDataBean.setSUserFirstName(sUserFirstName);
                        userDataBean.setSUserLastName(sUserLastName);
                        userDataList.add(userDataBean);
                    }
                    catch(Exception e)
                    {
                            log.error(e.getLocalizedMessage(),e);
                    }
                }
                ut.commit();
        }catch(Exception e)
        {
                // A failure outside the per-user loop rolls the transaction back; users already
                // read stay in userDataList and are still filtered and returned.
                log.error(e.getLocalizedMessage(),e);
                try
                {
                        ut.rollback();
                }
                catch (Exception ex) 
                {
                        log.error(ex.getLocalizedMessage(),ex);
                }
        }  finally 
        {
                // The transaction is released in every case, once it was created.
                if (ut != null) 
                {
                        try {
                                ut.release();
                        }
                        catch (Exception e) 
                        {
                                log.error(e.getLocalizedMessage(),e);
                        }
                }
        }
        
        List<UserDataBean> filteredUserDataList = new ArrayList<UserDataBean>();
        String sCriteriaUserId = criteria.get("FIELD_DATA_USER_ID");
        String sCriteriaUserFirstName = criteria.get("FIELD_DATA_FIRST_NAME");
        String sCriteriaUserLastName = criteria.get("FIELD_DATA_LAST_NAME");
        String sCriteriaQuery = criteria.get("GetDataChooserContentServlet_parameter_query");
        
        for(UserDataBean userDataBean :userDataList)
        {
                
                boolean bUserId_Match = true;
                boolean bUserFirstName_Match = true;
                boolean bUserLast_Match = true;
                boolean bQuery_Match = true;
                // The free-text query matches when it is a case-insensitive substring of the user
                // name, first name or last name. Example: "ann" matches a user whose first name is
                // "Anna".
                if(!Tools.isNullOrEmpty(sCriteriaQuery))
                {
                	boolean bQuery_UserName_Match = userDataBean.getSUserName().toLowerCase().contains(sCriteriaQuery.toLowerCase());
                	boolean bQuery_FirstName_Match = userDataBean.getSUserFirstName().toLowerCase().contains(sCriteriaQuery.toLowerCase());
                	boolean bQuery_UserLast_Match = userDataBean.getSUserLastName().toLowerCase().contains(sCriteriaQuery.toLowerCase());
                	bQuery_Match = (bQuery_UserName_Match || bQuery_FirstName_Match || bQuery_UserLast_Match) ;	
                }
                // Each column criterion is a case-insensitive substring test on its own column; an
                // empty criterion matches everything.
                if(!Tools.isNullOrEmpty(sCriteriaUserId))
                {
                        bUserId_Match = userDataBean.getSUserName().toLowerCase().contains(sCriteriaUserId.toLowerCase());      
                }
                if(!Tools.isNullOrEmpty(sCriteriaUserFirstName))
                {
                        bUserFirstName_Match = userDataBean.getSUserFirstName().toLowerCase().contains(sCriteriaUserFirstName.toLowerCase());	
                }
                if(!Tools.isNullOrEmpty(sCriteriaUserLastName))
                {
                        bUserLast_Match = userDataBean.getSUserLastName().toLowerCase().contains(sCriteriaUserLastName.toLowerCase());	
                }
                // All four tests must hold, so the column criteria and the query narrow the list
                // together.
                if( bUserId_Match && bUserFirstName_Match &&  bUserLast_Match && bQuery_Match )
                {
                        filteredUserDataList.add(userDataBean);
                }
        }
        
        return filteredUserDataList;
    }
    
    /**
     * Parses the activity attribute into key/value lines and unions the users for the keys role,
     * group, subordinate and superior, matched case-insensitively. The ou key is read only inside
     * the role lookup, and other keys are ignored. A user found under several keys appears once,
     * because the union is a set.
     */
    private List<UserDataBean> getUserListForRoleusers(Map<String, String> criteria) throws BaseException {

        log.debug("****************************** GetFormValues.getUserListForRoleusers ******************************");

        Set<String> allUsersSet = new HashSet<String>();

        Map<String, String> mEAValueMap = XpdlTools.parseExtendedAttributeValueToMap(sActivityExtendedAttributeValue);

        for (String sEALine_Key : mEAValueMap.keySet()) {
            String sEALine_Value = mEAValueMap.get(sEALine_Key);
            if (sEALine_Key.compareToIgnoreCase("role") == 0) {
                allUsersSet.addAll(getUsersForEAValueKey_Role(mEAValueMap, sEALine_Value, criteria));
            } else if (sEALine_Key.compareToIgnoreCase("group") == 0) {
                allUsersSet.addAll(getUsersForEAValueKey_Group(sEALine_Value));
            } else if (sEALine_Key.compareToIgnoreCase("subordinate") == 0) {
                allUsersSet.addAll(getUsersForEAValueKey_Subordinate(sEALine_Value, criteria));
            } else if (sEALine_Key.compareToIgnoreCase("superior") == 0) {
                allUsersSet.addAll(getUsersForEAValueKey_Superior(sEALine_Value, criteria));
            }
        }
        
        return parseAndFilterUserList(allUsersSet, criteria);
    }
    
    /**
     * Runs the same name lookup and filtering as the ROLEUSERS source over every user name
     * UsersManagement returns.
     */
    private List<UserDataBean> getUserListForAllUsers(Map<String, String> criteria) throws BaseException {
    	
        
        List<String> lAllUsers = UsersManagement.getAllUsers();

        Set<String> allUsersSet = new HashSet<String>();
        allUsersSet.addAll(lAllUsers);
        return parseAndFilterUserList(allUsersSet, criteria);
    }

    /**
     * Paging, ordering and the free-text query are handed to UsersManagement.getUsers; the
     * per-column criteria are not used here. The sort column maps "FIELD_DATA_USER_ID" to userName
     * and "FIELD_DATA_FIRST_NAME" to firstName; any other value, null included, sorts by lastName.
     */
    private List<Map<String, String>> getUsers( int start, int limit,
            Map<String, String> criteria, String orderProperty, String orderType) 
    {
        String query = criteria.get("GetDataChooserContentServlet_parameter_query");
        String orderField = "lastName";
        if(StringUtils.equals("FIELD_DATA_USER_ID", orderProperty)) {
                orderField = "userName";
        } else if(StringUtils.equals("FIELD_DATA_FIRST_NAME", orderProperty)) {
                orderField = "firstName";
        }
        List<User> users = UsersManagement.getUsers(start, limit, query, orderField, orderType);
        List<Map<String, String>> resultList = new ArrayList<Map<String, String>>(users.size());
        for (User user : users) {
            Map<String, String> hmRecord = new HashMap<String, String>(3);
            hmRecord.put("FIELD_DATA_USER_ID", user.getUserName());
            hmRecord.put("FIELD_DATA_FIRST_NAME", user.getFirstName());
            hmRecord.put("FIELD_DATA_LAST_NAME", user.getLastName());
            resultList.add(hmRecord);
        }
        return resultList;
    }
    
    /**
     * Builds the candidate values in one of three ways, then filters them. For "<name>" equal to
     * this field's own variable id, the values are the field's current value split into lines. For
     * "<name>" naming another variable, they are that variable's value from criteria or the
     * activity context, split into lines. Any other attribute text is itself the list, one value
     * per line.
     */
    private List<String> getValueList(Map<String, String> criteria) {
        log.debug("****************************** GetFormValues.getValueList ******************************");
        Object obj;
        String sValueList[] = null;
        if (sVariableExtendedAttributeValue.startsWith("<") && sVariableExtendedAttributeValue.endsWith(">")) {
            String sVariable = sVariableExtendedAttributeValue.substring(1, sVariableExtendedAttributeValue.length() - 1);
            log.debug("sVariable:" + sVariable);
            // When the chooser belongs to the variable it reads, the current field value is the
            // source.
            if (sWorkflowVariableId.compareTo(sVariable) == 0) {
                //pobranie wartosci z formatki
                String sVal[] = sWorkflowVariableValue.split("\r\n|[\n\r\u2028\u2029\u0085\f]");
                sValueList = sVal;
                //dopisanie wartosci z formatki do listy, opcjonalnie
                log.debug("sVal:" + sVal.toString());
                log.debug("sVal2:" + sVal);
                // The whole current value is appended unless some line equals it
                // case-insensitively. Example: "a\nb" gives lines a and b, neither equals "a\nb",
                // so the list is a, b, "a\nb". A single-line value "x" equals its only line, so
                // the list stays just x.
                boolean bAddVal = true;
                String asTemp[] = new String[sVal.length + 1];
                for (int t = 0; t < sVal.length; t++) {
                    if (sWorkflowVariableValue.compareToIgnoreCase(sVal[t]) == 0) {
                        bAddVal = false;
                        break;
                    } else {
                        bAddVal = true;
                        asTemp[t] = sVal[t];
                    }
                }
                // asTemp is complete only on this path, because the loop copies every line when it
                // finds no match; on a match the split lines are used unchanged.
                if (bAddVal) {
                    asTemp[sVal.length] = sWorkflowVariableValue;
                    sValueList = asTemp;
                } else {
                    sValueList = sVal;
                }

                log.debug("asTemp:" + asTemp.toString());
                log.debug("asTemp:" + asTemp);
            } else {
                obj = criteria.get(sVariable);
                if (obj == null) {
                    log.debug("NO Variable, getting from ActivityContext");
                    obj = getActivityContext().get(sVariable);
                    log.debug("Variable: " + obj);
                }
                // The variable value may be any object; its toString text is split into lines.
                if (obj != null) {
                    String VarValueTemp = obj.toString();
                    sValueList = VarValueTemp.split("\r\n|[\n\r\u2028\u2029\u0085\f]");
                } else {
                    // When the variable is found nowhere, the field's current value is the only
                    // choice.
                    String asTemp[] = new String[1];
                    asTemp[0] = sWorkflowVariableValue;
                    sValueList = asTemp;
                    log.debug("asTemp:" + asTemp.toString());
                    log.debug("asTemp:" + asTemp);
                }                
            }
        } else {
            sValueList = sVariableExtendedAttributeValue.split("\r\n|[\n\r\u2028\u2029\u0085\f]");
        }

        List<String> filteredValueList = new ArrayList<String>();
        // A criterion keyed by the field's variable id takes precedence over the free-text query,
        // so only one of them filters the values. Both are case-insensitive substring tests.
        if (!Tools.isNullOrEmpty(criteria.get(sWorkflowVariableId))) {
            for (String sElement : sValueList) {
                if (sElement.toLowerCase().contains(criteria.get(sWorkflowVariableId).toLowerCase())) {
                    filteredValueList.add(sElement);
                }
            }
        } else if (!Tools.isNullOrEmpty(criteria.get("GetDataChooserContentServlet_parameter_query"))) {
            for (String sElement : sValueList) {
                if (sElement.toLowerCase().contains(criteria.get("GetDataChooserContentServlet_parameter_query").toLowerCase())) {
                    filteredValueList.add(sElement);
                }
            }
        } else {
            filteredValueList.addAll(Arrays.asList(sValueList));
        }

        return filteredValueList;
    }

    /**
     * Sorts with UserDataBeanComparator by order and orderProperty, then returns the slice from
     * startItem with at most limit rows, each as a three-column record.
     */
    private List<Map<String, String>> sortTrimFormatUserList(int startItem, int limit, String orderProperty, String order, List<UserDataBean> filteredUserDataList)
    {
       Collections.sort(filteredUserDataList, new UserDataBeanComparator(order, orderProperty));

       // The end is clamped to the list size. If startItem lies past that end, the slice restarts
       // at 0. Example: 5 users, startItem 10, limit 10 gives end 5, and since 10 > 5 rows 0 to 4
       // are returned instead of an empty page.
       int nEndItem = startItem + limit;
       int nStartItem = startItem;

       if (nEndItem > filteredUserDataList.size()) {
           nEndItem = filteredUserDataList.size();
       }
       if (nStartItem > nEndItem) {
           nStartItem = 0;
       }

       List<UserDataBean> filteredLimitedUserDataList = filteredUserDataList.subList(nStartItem, nEndItem);
       List<Map<String, String>> resultList = new ArrayList<Map<String, String>>(filteredLimitedUserDataList.size());
       for (UserDataBean userDataBean : filteredLimitedUserDataList) {
           Map<String, String> hmRecord = new HashMap<String, String>(3);
           hmRecord.put("FIELD_DATA_USER_ID", userDataBean.getSUserName());
           hmRecord.put("FIELD_DATA_FIRST_NAME", userDataBean.getSUserFirstName());
           hmRecord.put("FIELD_DATA_LAST_NAME", userDataBean.getSUserLastName());
           resultList.add(hmRecord);
       }
       return resultList;
    }

    /**
     * setCustomValues must run first, because every branch below reads the fields it fills. Any
     * exception is logged, and null is returned instead of a list.
     */
    @Override
    public List<Map<String, String>> getDataChooserResult(int startItem, int limit, String orderProperty, String order, Map<String, String> criteria, Map<String, String> customKeys) {

       try {
           log.debug("****************************** GetFormValues.getDataChooserResult ******************************");
           setCustomValues(customKeys);

           if (sVariableExtendedAttributeValue.compareToIgnoreCase("ROLEUSERS") == 0) {
                        
                DBManagement dbm = new DBManagement();
                // A delegation of this activity for sUserName makes its user id the delegate, so
                // position-based role and superior lookups use the delegate's positions.
                DelegatedActivitiesTable activityDelegation = dbm.GetActivityDelegationForActivity(sActivityId, sUserName);
                if (activityDelegation != null) {
                    sDelegatedUserName = activityDelegation.getUserId();
                }
                List<UserDataBean> filteredUserDataList = getUserListForRoleusers(criteria);
                return sortTrimFormatUserList(startItem, limit, orderProperty, order, filteredUserDataList);
                
           } else if( sVariableExtendedAttributeValue.compareToIgnoreCase("USERLIST") == 0) {
                
                // USERLIST paging and sorting are done in the user query rather than in memory.
                return getUsers( startItem, limit, criteria, orderProperty, order);
           } 
           
           // Plain values keep their source order and are not sorted.
           List<String> filteredValueList = getValueList(criteria);
           // Same clamping as in sortTrimFormatUserList: a start past the clamped end falls back
           // to the first rows.
           int nEndItem = startItem + limit;
           int nStartItem = startItem;
           if (nEndItem > filteredValueList.size()) {
               nEndItem = filteredValueList.size();
           }
           if (nStartItem > nEndItem) {
               nStartItem = 0;
           }

           List<String> filteredLimitedValueList = filteredValueList.subList(nStartItem, nEndItem);
           List<Map<String, String>> resultList = new ArrayList<Map<String, String>>(filteredLimitedValueList.size());

           for (String sElement : filteredLimitedValueList) {
               Map<String, String> hmRecord = new HashMap<String, String>(1);
               // Each row has a single column, keyed by the field's variable id.
               hmRecord.put(sWorkflowVariableId, sElement);
               resultList.add(hmRecord);
           }
           return resultList;
       } catch (Exception e) {
           log.error(e.getMessage(), e);
           return null;
       }
    }

    /**
     * Mirrors the branches of getDataChooserResult so that the count matches the rows the pages
     * can show. Any exception is logged and yields 0.
     */
    @Override
    public int getDataChooserResultSize(Map<String, String> criteria, Map<String, String> customKeys) {
        try {
            log.debug("****************************** GetFormValues.getDataChooserResultSize ******************************");
            setCustomValues(customKeys);

            // The delegation is looked up here as well, so the count uses the same positions as
            // the rows.
            if (sVariableExtendedAttributeValue.compareToIgnoreCase("ROLEUSERS") == 0) {
                    DBManagement dbm = new DBManagement();
                DelegatedActivitiesTable activityDelegation = dbm.GetActivityDelegationForActivity(sActivityId, sUserName);
                if (activityDelegation != null) {
                    sDelegatedUserName = activityDelegation.getUserId();
                }
                List<UserDataBean> filteredUserDataList = getUserListForRoleusers(criteria);
                return filteredUserDataList.size();
            }else if( sVariableExtendedAttributeValue.compareToIgnoreCase("USERLIST") == 0) {
                // The count comes from a getUsers call with start and limit of 0 and no ordering,
                // using only the free-text query, as getUsers does for the rows.
                List<User> users = UsersManagement.getUsers( 0, 0,
                        criteria.get("GetDataChooserContentServlet_parameter_query"), null, null);
            	return users.size();
            } 
            
            List<String> filteredValueList = getValueList(criteria);

            return filteredValueList.size();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return 0;
        }
    }
}
