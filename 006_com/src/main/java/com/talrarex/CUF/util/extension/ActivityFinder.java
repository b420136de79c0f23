/*
 * Looks up workflow activity records with native SQL run through the current session from
 * HibernateUtil. find builds its query with generateQuery from a parameter map, optionally
 * restricted to activities assigned to a role, group or user, binds only the parameters that the
 * generated SQL names, and returns one map per row. The two getActivitiesFromProcess overloads
 * read the activities table directly for one process: one returns ids, the other returns rows with
 * a formatted finish time. Each public method begins a transaction, commits it, rolls back on
 * failure and closes the session if it is still open.
 */
package com.talrarex.CUF.util.extension;

import com.talrarex.database.DBManagement;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.util.Tools;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.type.StandardBasicTypes;

public class ActivityFinder {
    private Logger log = Logger.getLogger(ActivityFinder.class);

    private ProcessFinder pf = new ProcessFinder();

    /**
     * Builds the SQL for find, or returns an empty string when resourceType names an unsupported
     * kind. For role, the assignee is joined through pm_userposition and pm_positionrole to
     * :resourceName. For group, the join goes through usertable, usergrouptable and grouptable.
     * For userName, the assignee id is matched directly. A missing or empty type selects from
     * activities with no assignment join. Every branch yields the two columns activityid and
     * processid, which find registers as scalars.
     */
    private String generateQuery(Map<String, Object> params) {
        String type = (String) params.get("resourceType");
        String query = "";
        String actName = "";
        String actDefId = "";
        
        // A clause is added when the key is present, whatever its value; find binds the values
        // later by name.
        if(params.containsKey("activityName")){
            actName = "and a.name=:activityName ";
        }
        
        if(params.containsKey("activityDefId")){
            actDefId = "and a.activitydefinitionid=:activityDefId ";
        }
        
        if (type != null && !type.isEmpty()) {
            if (type.equalsIgnoreCase("role")) {
                query += "select distinct at.activityid,a.processid  ";
                query += "from assignmentstable at  ";
                query += "join activities a on a.id=at.activityid ";
                query += "join processes p on a.process=p.objectid ";
                query += "join processdefinitions pd on p.processdefinition=pd.objectid ";
                query += "join pm_userposition up on up.userid=at.resourceid ";
                query += "join pm_positionrole pr on pr.positionid=up.positionid ";
                query += "where pr.roleid=:resourceName ";
                
                query += actDefId;
                query += actName;
            } else if (type.equalsIgnoreCase("group")) {
                query += "select distinct at.activityid,a.processid ";
                query += "from assignmentstable at  ";
                query += "join activities a on a.id=at.activityid ";
                query += "join processes p on a.process=p.objectid ";
                query += "join processdefinitions pd on p.processdefinition=pd.objectid ";
                query += "join usertable ut on ut.userid=at.resourceid  ";
                query += "join usergrouptable ugt on ugt.userid=ut.objectid ";
                query += "join grouptable gt on gt.objectid=ugt.groupid ";
                query += "where gt.groupid=:resourceName ";
                
                query += actDefId;
                query += actName;
            } else if (type.equalsIgnoreCase("userName")) {
                query += "select distinct at.activityid as activityid,a.processid ";
                query += "from assignmentstable at  ";
                query += "join activities a on a.id=at.activityid ";
                query += "join processes p on a.process=p.objectid ";
                query += "join processdefinitions pd on p.processdefinition=pd.objectid ";
                query += "where at.resourceid=:resourceName ";
                
                query += actDefId;
                query += actName;
            } else {
                // The query stays empty here, which skips the shared filters below and makes find
                // return an empty list.
                this.log.warn("Nie obsłużony warunek");
            }
        } else {
            query += "select distinct a.id as activityid,a.processid  ";
            query += " from activities a ";
            query += "join processes p on a.process=p.objectid ";
            query += "join processdefinitions pd on p.processdefinition=pd.objectid ";
            // 0=0 is always true, so each optional filter can begin with and.
            query += "where 0=0 ";
            
            query += actDefId;
            query += actName;
        }
        if (!Tools.isNullOrEmpty(query)) {
            // processDefId takes priority over processName: when both keys are present, only
            // pd.processdefinitionid is filtered.
            if (params.containsKey("processDefId")) {
                query += "and pd.processdefinitionid=:processDefId ";
            } else if (params.containsKey("processName")) {
                query += "and p.name=:processName ";
            }
            if (params.containsKey("version")) {
                query += "and pd.processdefinitionversion=:version ";
            }
            // Both bounds are inclusive.
            if (params.containsKey("startDateFrom")) {
                query += "and a.activated>=:startDateFrom ";
            }
            if (params.containsKey("startDateTo")) {
                query += "and a.activated<=:startDateTo ";
            }
        }
        return query;
    }

    /**
     * Returns one map per distinct activity, keyed processid and activityid with String values, or
     * an empty list when resourceType is unsupported. Failures are logged, rolled back and
     * rethrown.
     */
    public List<Map<String, Object>> find(Map<String, Object> params) throws Exception {
        // Every query is therefore limited to one process definition or process name.
        if (!params.containsKey("processDefId") && !params.containsKey("processName")) {
            throw new IllegalArgumentException("Nie podano parametrów processName i processDefId");
        }
        String query = generateQuery(params);
        List activities = new ArrayList();
        if (Tools.isNullOrEmpty(query)) {
            this.log.error("Wprowadzono nieprawidłowe parametry");
            return activities;
        }
        this.log.debug("query: " + query);
        Session hs = null;
        Transaction tx = null;
        try {
            hs = HibernateUtil.getSessionFactory().getCurrentSession();
            tx = hs.beginTransaction();
            SQLQuery sql = hs.createSQLQuery(query);
            // The scalars restrict the result to these two columns, read as strings, and
            // ALIAS_TO_ENTITY_MAP turns each row into a map under these names.
            sql.addScalar("processid",StandardBasicTypes.STRING);
            sql.addScalar("activityid",StandardBasicTypes.STRING);
            // Only keys that the SQL names are bound, so keys such as resourceType, or a filter
            // the query did not add, are ignored.
            List<String> sqlParams = Arrays.asList(sql.getNamedParameters());
            for (String key : params.keySet()) {
                if (sqlParams.contains(key)) {
                    Object val = params.get(key);
                    if (val != null) {
                        // Any key starting with "startDate" must hold a java.util.Date or this
                        // cast throws ClassCastException; it is bound as milliseconds, as the
                        // engine stores a.activated.
                        if(key.startsWith("startDate")){
                            sql.setLong(key,((Date)val).getTime());
                        }else{
                            sql.setParameter(key, val);
                        }                            
                    }
                }
            }
            sql.setResultTransformer(CriteriaSpecification.ALIAS_TO_ENTITY_MAP);
            activities = sql.list();
            tx.commit();
            return activities;
        } catch (Exception e) {
            if (tx != null && tx.isActive()) {
                tx.rollback();
            }
            this.log.error(e, e);
            throw e;
        } finally {
            // The isOpen check means a session that is already closed is not closed a second time.
            if (hs != null && hs.isOpen()) {
                hs.close();
            }
        }
    }
    
    /**
     * Returns the activities named activityName in process processId, optionally limited to the
     * given numeric state codes. Each row is a map with keys processId, activityId and taskFinish,
     * where taskFinish is laststatetime formatted with DBManagement.CONST_DATEFORMAT. Any failure,
     * including a non-numeric state, is logged and returns null instead of throwing.
     */
    public List<Map<String,Object>> getActivitiesFromProcess(String processId, String activityName, List<String> states) {
        log.debug("ACTIVITYFINDER : getActivitiesFromProcess");
        Session hs = null;
        Transaction tx = null;
        try {
            hs = HibernateUtil.getSessionFactory().getCurrentSession();
            tx = hs.beginTransaction();
            String select = "select processid as processid, id as activityid, laststatetime as taskfinish ";
            String from = "from activities ";
            String where = "where processid=:processId and name=:activityName ";
            // A null or empty list adds no state filter, so activities in every state are
            // returned.
            if(states != null && states.size()>=1){
                String stateStm = "and ( ";
                for(String state : states){
                    // states are numeric codes; parsing keeps arbitrary text out of the SQL
                    stateStm += "state = "+Long.parseLong(state)+" or ";
                }
                // Cuts the trailing "or " left by the loop: states 1000001 and 1000003 give and (
                // state = 1000001 or state = 1000003 ).
                stateStm = stateStm.substring(0, stateStm.length() - 3);
                stateStm += ")";
                where += stateStm;
            }
            
            String query = select+from+where;
            SQLQuery sql = hs.createSQLQuery(query);
            sql.setString("processId", processId);
            sql.setString("activityName", activityName);
            sql.setResultTransformer(CriteriaSpecification.ALIAS_TO_ENTITY_MAP);
            List<Map<String,Object>> acts = sql.list();
            SimpleDateFormat sdf = new SimpleDateFormat(DBManagement.CONST_DATEFORMAT);
            for(Map<String,Object> map : acts){
                // The cast expects laststatetime as a BigInteger, which is then read as epoch
                // milliseconds. A null value throws here, so the method returns null.
                BigInteger lastState = (BigInteger)map.get("taskfinish");
                long lLastState = lastState.longValue();
                map.remove("taskfinish");
                // The lowercase column keys are replaced by camelCase keys in the same map, so
                // callers see only processId, activityId and taskFinish.
                map.put("processId",map.remove("processid"));
                map.put("activityId", map.remove("activityid"));
                map.put("taskFinish", sdf.format(new Date(lLastState)));
                log.debug("processId: "+map.get("processId"));
                log.debug("activityId: "+map.get("activityId"));
                log.debug("taskFinish: "+map.get("taskFinish"));
            }
            tx.commit();
            return acts;
        }catch (Exception e){
            if (tx != null && tx.isActive()) {
                tx.rollback();
            }
            log.error(e.getMessage(),e);
            return null;
        }finally{
            if (hs != null && hs.isOpen()) {
                hs.close();
            }
        }
    }
    
    /**
     * Returns the ids of all activities of the process as strings, in no guaranteed order, and
     * rethrows any failure after rolling back.
     */
    public List<String> getActivitiesFromProcess(String processId) throws Exception{
        Session hs = null;
        Transaction tx = null;
        try{
            hs = HibernateUtil.getSessionFactory().getCurrentSession();
            tx = hs.beginTransaction();
            SQLQuery sql = hs.createSQLQuery("select id from activities where processid=:processId ");
            sql.addScalar("id",StandardBasicTypes.STRING);
            sql.setString("processId", processId);
            List<String> actIds = sql.list();
            tx.commit();
            return actIds;
        }catch (Exception e) {
            if (tx != null && tx.isActive()) {
                tx.rollback();
            }
            this.log.error(e, e);
            throw e;
        }finally{
            if (hs != null && hs.isOpen()) {
                hs.close();
            }
        }
    }
}
