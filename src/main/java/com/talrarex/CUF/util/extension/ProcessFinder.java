/*
 * Looks up workflow process and activity ids with native SQL run through Hibernate, and reads a
 * process context by matching values in a per-definition index table. Every query method follows
 * the same pattern: it takes the current session, begins a transaction, builds and binds the
 * query, and commits. On error it rolls back only an active transaction, logs and rethrows, and it
 * always closes a still-open session in finally. `findByProcessDefId` builds its filter with
 * `createWhere`. `findProcessesByIndexes` builds its filter with `generateWhereFromIndexes` and
 * `checkIdentifier`, and `getProcessContextByIndexes` relies on it.
 */
package com.talrarex.CUF.util.extension;

import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.database.hibernate.HibernateUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.type.StandardBasicTypes;

public class ProcessFinder {
	
    private static Logger log = Logger.getLogger(ProcessFinder.class);
    
	/**
	 * Column name supplied by `NativeDatabase`, used as the join target on `processdefinitions` in
	 * `findByProcessDefId`.
	 */
	private final String objIdCol = NativeDatabase.getSharkObjectIdColumnName();
	
	private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z0-9_]+");
	
	/**
	 * Accepts only non-empty runs of ASCII letters, digits and underscores, and throws
	 * `IllegalArgumentException` on null or anything else; it guards the table suffix and column
	 * names that are concatenated into SQL, since those cannot be bound as parameters.
	 */
	private static String checkIdentifier(String name){
		if (name == null || !IDENTIFIER.matcher(name).matches()){
			throw new IllegalArgumentException("Invalid identifier: " + name);
		}
		return name;
	}
	
	/**
	 * Always starts with the state filter, then adds a clause for each supported key present in
	 * the map. `containsKey` is used, so a key mapped to null still adds its clause and binds
	 * null.
	 */
	private String createWhere(Map<String, Object> params){
		StringBuilder query = new StringBuilder();
		query.append("where p.state<1000006 ");
		
		if (params.containsKey("processDefId")){
			query.append("and pd.processdefinitionid=:processDefId ");
		}
		if (params.containsKey("version")){
			query.append("and pd.processdefinitionversion=:version ");
		}
		
		
		return query.toString();
	}
	
	/**
	 * Binds only the map keys that the built query declares as named parameters, so extra keys are
	 * ignored; for {processDefId=X, foo=1}, only `:processDefId` is added and bound, and `foo` is
	 * skipped.
	 */
	public List<String> findByProcessDefId(Map<String, Object> params) throws Exception{
		List<String> ids = new ArrayList<String>();
		Session hs = null;
	    Transaction tx = null;
	    try
	    {
	        hs = HibernateUtil.getSessionFactory().getCurrentSession();
	        tx = hs.beginTransaction();
	        
	        StringBuilder query = new StringBuilder();
	        // `distinct` collapses repeated process ids produced by the join.
	        query.append("select distinct p.id from processdefinitions pd ");
	        query.append("join processes p on p.processdefinition=pd." + objIdCol + " ");
	        query.append(this.createWhere(params));
	        
	        SQLQuery sql = hs.createSQLQuery(query.toString());
	        sql.addScalar("id", StandardBasicTypes.STRING);
	        
	        List<String> sqlParams = Arrays.asList(sql.getNamedParameters());
	        for (String key : params.keySet()){
	        	if (sqlParams.contains(key)){
	        		sql.setParameter(key, params.get(key));
	        	}
	        }
	        
	        ids = sql.list();
	        
	        tx.commit();
	        return ids;
	    }
	    catch(Exception e)
	    {
	        // Rolls back only an active transaction so that a failed `beginTransaction` does not
	        // cause a second error; the original exception is rethrown after logging.
	        if(tx != null && tx.isActive())
	            tx.rollback();
	        log.error(e,e);
	        throw e;
	    }
	    finally
	    {
	        if(hs != null && hs.isOpen())
	        {
	            hs.close();
	        }
	    }
	}
	
	@SuppressWarnings("unchecked")
	public List<String> getProcessIdByName(String processName) throws Exception {
	    Session hs = null;
	    Transaction tx = null;
	    try
	    {
	        hs = HibernateUtil.getSessionFactory().getCurrentSession();
	        tx = hs.beginTransaction();
	        
	        SQLQuery sql = hs.createSQLQuery("select id from processes where name=:name");
            sql.addScalar("id", StandardBasicTypes.STRING);
            sql.setString("name", processName); 
        
            List<String> processes = sql.list();
	        tx.commit();
	        return processes; 
	    }
	    catch(Exception e)
	    {
	        if(tx != null && tx.isActive())
	            tx.rollback();
	        log.error(e,e);
	        throw e;
	    }
	    finally
	    {
	        if(hs != null && hs.isOpen())
	        {
	            hs.close();
	        }
	    }
	}
	
	@SuppressWarnings("unchecked")
	public List<String> getActivityIdByName(String processId, String activityName) throws Exception {
	    Session hs = null;
	    Transaction tx = null;
	    try
	    {
	        hs = HibernateUtil.getSessionFactory().getCurrentSession();
	        tx = hs.beginTransaction();
	        
	        SQLQuery sql = hs.createSQLQuery("select id from activities " 
	        								+ "where name=:name and processid=:processId ");
            sql.setString("name", activityName); 
            sql.setString("processId", processId);
            
            List<String> acts = sql.list();
	        tx.commit();
	        return acts;
	    }
	    catch(Exception e)
	    {
	        if(tx != null && tx.isActive())
	            tx.rollback();
	        log.error(e,e);
	        throw e;
	    }
	    finally
	    {
	        if(hs != null && hs.isOpen())
	        {
	            hs.close();
	        }
	    }
	}
	
	/**
	 * Reads from the table `pm_idx_` plus the definition id; for example, `orders` gives
	 * `pm_idx_orders`.
	 */
	public List<String> findProcessesByIndexes(Map<String, Object> indexes, String processDefId) throws Exception{

	    Session hs = null;
	    Transaction tx = null;
	    try
	    {
	    	String query = "select processid from pm_idx_" + checkIdentifier(processDefId) + " where ";
	    	String where = this.generateWhereFromIndexes(indexes);
	    	query += where;
	    	log.debug("query: " + query);
	        hs = HibernateUtil.getSessionFactory().getCurrentSession();
	        tx = hs.beginTransaction();
	        SQLQuery sql = hs.createSQLQuery(query);
	        int i = 0;
	        // Binds `idx0`, `idx1` and so on in `keySet` iteration order, which must match the
	        // order `generateWhereFromIndexes` used for the same unmodified map, or values land on
	        // the wrong columns.
	        for (String id : indexes.keySet()){
	        	sql.setString("idx" + i, String.valueOf(indexes.get(id)));
	        	i++;
	        }
        
            List<String> processes = sql.list();
	        tx.commit();
	        return processes;
	    }
	    catch(Exception e)
	    {
	        if(tx != null && tx.isActive())
	            tx.rollback();
	        log.error(e,e);
	        throw e;
	    }
	    finally
	    {
	        if(hs != null && hs.isOpen())
	        {
	            hs.close();
	        }
	    }		
	}
	
	/**
	 * Returns null when no process matches; otherwise it returns the context of the first id the
	 * query returns.
	 */
	public Map<String, Object> getProcessContextByIndexes(Map<String, Object> indexes, String processDefId) throws Exception{
		List<String> processes = this.findProcessesByIndexes(indexes, processDefId);
		if (processes.isEmpty()){
			return null;
		}
		String processId = processes.get(0);
		
		return SharkClientFunctions.getProcessContextMap(processId);
	}
	
	/**
	 * Emits one "col = :idxN and" fragment per key, then cuts the final four characters "and ".
	 * For example, keys a and b give " a = :idx0 and  b = :idx1 ".
	 */
	private String generateWhereFromIndexes(Map<String, Object> indexes){
		String where = "";
		int i = 0;
		for (String id : indexes.keySet()){
			where += " " + checkIdentifier(id) + " = :idx" + i + " and ";
			i++;
		}
		if (!where.isEmpty()){
			where = where.substring(0, where.length() - 4);
		}
		return where;
	}
}
