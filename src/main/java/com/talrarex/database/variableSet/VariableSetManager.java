/*
 * Static methods insert, update, delete and read VariableSetTable rows, each keyed by a process
 * ID, an activity ID and a variable ID and holding one string value. Each operation has two
 * overloads. One takes a caller's Session and runs inside whatever transaction the caller has
 * open. The other gets a session from HibernateUtil, begins a transaction, delegates to the
 * Session overload and commits, or on a HibernateException rolls back and rethrows. Callers that
 * need several operations to commit or fail together should use the Session overloads under one
 * transaction; the map-based methods treat each map entry as one variable of the given process and
 * activity.
 */
package com.talrarex.database.variableSet;

import com.talrarex.database.hibernate.HibernateUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

public class VariableSetManager
{
  public static Logger log = Logger.getLogger(VariableSetManager.class);

  /**
   * Builds the composite key and a new row and hands it to session.save; nothing commits here, so
   * whether the insert persists depends on the caller's transaction.
   */
  public static void addVariableSetValue(Session session, String sProcessId, String sActivityId, String sVariableId, String sVariableValue)
    throws HibernateException
  {
    log.trace("*** addVariableSetValue( Session session, String sProcessId, String sActivityId, String sVariableId, String sVariableValue ) ***");

    VariableSetPrimaryKey variableSetPrimaryKey = new VariableSetPrimaryKey(sProcessId, sActivityId, sVariableId);
    VariableSetTable variableSetTable = new VariableSetTable(variableSetPrimaryKey, sVariableValue);

    session.save(variableSetTable);
  }

  /**
   * Runs the Session overload in its own transaction; on a HibernateException the transaction is
   * rolled back if it was begun and the original exception is rethrown, while a failing rollback
   * is only logged.
   */
  public static void addVariableSetValue(String sProcessId, String sActivityId, String sVariableId, String sVariableValue)
    throws HibernateException
  {
    log.trace("*** addVariableSetValue( String sProcessId, String sActivityId, String sVariableId, String sVariableValue ) ***");

    Session session = null;
    Transaction transaction = null;

    try
    {
      session = HibernateUtil.getSession();
      transaction = session.beginTransaction();
      addVariableSetValue(session, sProcessId, sActivityId, sVariableId, sVariableValue);
      transaction.commit();
    }
    catch(HibernateException he)
    {
      try
      {
        if (transaction != null) {
          transaction.rollback();
        }
      }
      catch(HibernateException he1)
      {
        log.error(he.getMessage(), he1);
      }
      throw he;
    }
  }

  /**
   * Adds one row per map key in the caller's session. Values must be Strings or null: each is cast
   * with (String), so any other type throws ClassCastException, and a null value stores a null
   * variable value. An empty map adds nothing.
   */
  public static void addVariableSetValues(Session session, String sProcessId, String sActivityId, Map<String, Object> mVariableValues)
    throws HibernateException
  {
    log.trace("*** addVariableSetValues( Session session, String sProcessId, String sActivityId, Map<String, Object> mVariableValues ) ***");

    for (String sVariableId : mVariableValues.keySet()) {
      addVariableSetValue(session, sProcessId, sActivityId, sVariableId, (String)mVariableValues.get(sVariableId));
    }
  }

  /**
   * All entries are saved in one transaction, so a HibernateException on any entry rolls back the
   * entries saved before it.
   */
  public static void addVariableSetValues(String sProcessId, String sActivityId, Map<String, Object> mVariableValues)
    throws HibernateException
  {
    log.trace("*** addVariableSetValues( String sProcessId, String sActivityId, Map<String, Object> mVariableValues ) ***");

    Session session = null;
    Transaction transaction = null;

    try
    {
      session = HibernateUtil.getSession();
      transaction = session.beginTransaction();
      addVariableSetValues(session, sProcessId, sActivityId, mVariableValues);
      transaction.commit();
    }
    catch(HibernateException he)
    {
      try
      {
        if (transaction != null) transaction.rollback();
      }
      catch(HibernateException he1)
      {
        log.error(he.getMessage(), he1);
      }
      throw he;
    }
  }

  /**
   * session.update attaches the given object as the persistent state for its key and schedules an
   * UPDATE without checking that the row exists. The session must not already hold a different
   * instance with the same key, or Hibernate throws NonUniqueObjectException.
   */
  public static void changeVariableSetValue(Session session, VariableSetTable variableSetTable)
    throws HibernateException
  {
    log.trace("*** changeVariableSetValue( Session session, VariableSetTable variableSetTable ) ***");

    session.update(variableSetTable);
  }

  public static void changeVariableSetValue(VariableSetTable variableSetTable)
    throws HibernateException
  {
    log.trace("*** changeVariableSetValue( VariableSetTable variableSetTable ) ***");

    Session session = null;
    Transaction transaction = null;

    try
    {
      session = HibernateUtil.getSession();
      transaction = session.beginTransaction();
      changeVariableSetValue(session, variableSetTable);
      transaction.commit();
    }
    catch(HibernateException he)
    {
      try
      {
        if (transaction != null) transaction.rollback();
      }
      catch(HibernateException he1)
      {
        log.error(he.getMessage(), he1);
      }
      throw he;
    }
  }

  public static void changeVariableSetValues(Session session, String sProcessId, String sActivityId, Map<String, Object> mVariableValues)
    throws HibernateException
  {
    log.trace("*** changeVariableSetValues( Session session, String sProcessId, String sActivityId, Map<String, Object> mVariableValues ) ***");

    // Each map key becomes a fresh VariableSetTable with key (sProcessId, sActivityId, key) that
    // overwrites the stored value without reading it first. For example, {"a"->"1", "b"->"2"}
    // issues updates for keys (p, act, a) and (p, act, b). Values must be Strings or null, as in
    // addVariableSetValues.
    for (String sVariableId : mVariableValues.keySet())
    {
      VariableSetPrimaryKey variableSetPrimaryKey = new VariableSetPrimaryKey(sProcessId, sActivityId, sVariableId);
      VariableSetTable variableSetTable = new VariableSetTable(variableSetPrimaryKey, (String)mVariableValues.get(sVariableId));
      changeVariableSetValue(session, variableSetTable);
    }
  }

  /**
   * Updates every entry in one transaction, so one failing entry rolls back all of them.
   */
  public static void changeVariableSetValues(String sProcessId, String sActivityId, Map<String, Object> mVariableValues)
    throws HibernateException
  {
    log.trace("*** changeVariableSetValues( String sProcessId, String sActivityId, Map<String, Object> mVariableValues ) ***");

    Session session = null;
    Transaction transaction = null;

    try
    {
      session = HibernateUtil.getSession();
      transaction = session.beginTransaction();
      changeVariableSetValues(session, sProcessId, sActivityId, mVariableValues);
      transaction.commit();
    }
    catch(HibernateException he)
    {
      try
      {
        if (transaction != null) transaction.rollback();
      }
      catch(HibernateException he1)
      {
        log.error(he.getMessage(), he1);
      }
      throw he;
    }
  }

  /**
   * An HQL bulk delete runs directly against the database and returns the number of rows removed,
   * which is 0 when the key matches nothing. It bypasses the session, so an instance of this row
   * already loaded in the same session is not evicted.
   */
  public static int deleteVariableSetValue(Session session, VariableSetPrimaryKey variableSetPrimaryKey)
    throws HibernateException
  {
    log.trace("*** deleteVariableSetValue( Session session, VariableSetPrimaryKey variableSetPrimaryKey ) ***");

    String sHql = "delete VariableSetTable where primaryKey.SProcessId = :processId and primaryKey.SActivityId = :activityId and primaryKey.SVariableId = :variableId";
    Query query = session.createQuery(sHql);
    query.setString("processId", variableSetPrimaryKey.getSProcessId());
    query.setString("activityId", variableSetPrimaryKey.getSActivityId());
    query.setString("variableId", variableSetPrimaryKey.getSVariableId());
    int nDeletedEntities = query.executeUpdate();
    return nDeletedEntities;
  }

  public static int deleteVariableSetValue(VariableSetPrimaryKey variableSetPrimaryKey)
    throws HibernateException
  {
    log.trace("*** deleteVariableSetValue( VariableSetPrimaryKey variableSetPrimaryKey ) ***");

    // -1 is only an initial value: on a HibernateException the method rethrows before any return,
    // so callers get either the delete count or the exception.
    int nDeletedEntities = -1;
    Session session = null;
    Transaction transaction = null;

    try
    {
      session = HibernateUtil.getSession();
      transaction = session.beginTransaction();
      nDeletedEntities = deleteVariableSetValue(session, variableSetPrimaryKey);
      transaction.commit();
      return nDeletedEntities;
    }
    catch(HibernateException he)
    {
      try
      {
        if (transaction != null) transaction.rollback();
      }
      catch(HibernateException he1)
      {
        log.error(he.getMessage(), he1);
      }
      throw he;
    }
  }

  public static int deleteVariableSetValues(Session session, String sProcessId, String sActivityId, String[] sVariableIds)
    throws HibernateException
  {
    log.trace("*** deleteVariableSetValues( Session session, String sProcessId, String sActivityId, String[] sVariableIds ) ***");

    StringBuilder sbHql = new StringBuilder();
    sbHql.append("delete VariableSetTable where primaryKey.SProcessId = :processId and primaryKey.SActivityId = :activityId");
    // When sVariableIds is null or empty the IN clause is left out, so every row of the given
    // process and activity is deleted.
    if ((sVariableIds != null) && (sVariableIds.length > 0))
    {
      sbHql.append(" and primaryKey.SVariableId in (");
      // Appends one named parameter per ID, each followed by a comma, and the trailing comma is
      // removed afterward. For three IDs the clause reads " and primaryKey.SVariableId in
      // (:sVariableId_0,:sVariableId_1,:sVariableId_2)".
      for (int i = 0; i < sVariableIds.length; i++)
      {
        sbHql.append(":sVariableId_");
        sbHql.append(i);
        sbHql.append(",");
      }
      sbHql.deleteCharAt(sbHql.length() - 1);
      sbHql.append(")");
    }
    Query query = session.createQuery(sbHql.toString());
    query.setString("processId", sProcessId);
    query.setString("activityId", sActivityId);
    if ((sVariableIds != null) && (sVariableIds.length > 0))
    {
      // Binds each parameter name built above to its ID; the names are derived from loop indices,
      // so both loops must run over the same array in the same order.
      for (int i = 0; i < sVariableIds.length; i++) {
        query.setString("sVariableId_" + i, sVariableIds[i]);
      }
    }
    log.debug("Zapytanie hql: " + query.getQueryString());
    int nDeletedEntities = query.executeUpdate();
    return nDeletedEntities;
  }

  public static int deleteVariableSetValues(String sProcessId, String sActivityId, String[] sVariableIds)
    throws HibernateException
  {
    log.trace("*** deleteVariableSetValues( String sProcessId, String sActivityId, String[] sVariableIds ) ***");

    int nDeletedEntities = -1;
    Session session = null;
    Transaction transaction = null;

    try
    {
      session = HibernateUtil.getSession();
      transaction = session.beginTransaction();
      nDeletedEntities = deleteVariableSetValues(session, sProcessId, sActivityId, sVariableIds);
      transaction.commit();
      return nDeletedEntities;
    }
    catch(HibernateException he)
    {
      try
      {
        if (transaction != null) transaction.rollback();
      }
      catch(HibernateException he1)
      {
        log.error(he.getMessage(), he1);
      }
      throw he;
    }
  }

  /**
   * session.get looks the row up by the composite key, relying on VariableSetPrimaryKey's equals
   * and hashCode, and returns null when no row exists.
   */
  public static VariableSetTable getVariableSetValue(Session session, VariableSetPrimaryKey variableSetPrimaryKey)
    throws HibernateException
  {
    log.trace("*** getVariableSetValue( Session session, VariableSetPrimaryKey variableSetPrimaryKey ) ***");

    return (VariableSetTable)session.get(VariableSetTable.class, variableSetPrimaryKey);
  }

  public static VariableSetTable getVariableSetValue(VariableSetPrimaryKey variableSetPrimaryKey)
    throws HibernateException
  {
    log.trace("*** getVariableSetValue( VariableSetPrimaryKey variableSetPrimaryKey ) ***");

    VariableSetTable variableSetTable = null;
    Session session = null;
    Transaction transaction = null;

    try
    {
      session = HibernateUtil.getSession();
      transaction = session.beginTransaction();
      variableSetTable = getVariableSetValue(session, variableSetPrimaryKey);
      transaction.commit();
      return variableSetTable; } catch (HibernateException he) {
      try {
        if (transaction != null) transaction.rollback(); } catch (HibernateException he1) {
        log.error(he.getMessage(), he1);
      }
      throw he;
    }
  }

  /**
   * sVariableIds must be non-null and hold at least one ID, because this query always emits the IN
   * list with one parameter per ID.
   */
  public static Map<String, Object> getVariableSetValues(Session session, String sProcessId, String sActivityId, String[] sVariableIds)
    throws HibernateException
  {
    log.trace("*** getVariableSetValues( Session session, String sProcessId, String sActivityId, String[] sVariableIds ) ***");

    StringBuilder sbHql = new StringBuilder();
    sbHql.append("from VariableSetTable where primaryKey.SProcessId = :processId and primaryKey.SActivityId = :activityId and primaryKey.SVariableId in (");
    for (int i = 0; i < sVariableIds.length; i++)
    {
      sbHql.append(":sVariableId_");
      sbHql.append(i);
      sbHql.append(",");
    }
    sbHql.deleteCharAt(sbHql.length() - 1);
    sbHql.append(")");
    Query query = session.createQuery(sbHql.toString());
    query.setString("processId", sProcessId);
    query.setString("activityId", sActivityId);
    for (int i = 0; i < sVariableIds.length; i++) {
      query.setString("sVariableId_" + i, sVariableIds[i]);
    }
    log.debug("Zapytanie hql: " + query.getQueryString());

    List<VariableSetTable> lVariableSetTables = query.list();

    // Maps variable ID to stored value. Requested IDs without a row are absent from the map, and
    // because the key also fixes process and activity, each ID appears at most once.
    Map<String, Object> mVariableSetValues = new HashMap<String, Object>(lVariableSetTables.size());
    for (VariableSetTable variableSetTable : lVariableSetTables) {
      mVariableSetValues.put(variableSetTable.getPrimaryKey().getSVariableId(), variableSetTable.getSVariableValue());
    }
    return mVariableSetValues;
  }

  /**
   * Same precondition on sVariableIds as the Session overload; the map is filled before commit and
   * returned afterwards.
   */
  public static Map<String, Object> getVariableSetValues(String sProcessId, String sActivityId, String[] sVariableIds)
    throws HibernateException
  {
    log.trace("*** getVariableSetValues( String sProcessId, String sActivityId, String[] sVariableIds ) ***");

    Map<String, Object> mVariableSetValues = null;
    Session session = null;
    Transaction transaction = null;

    try
    {
      session = HibernateUtil.getSession();
      transaction = session.beginTransaction();
      mVariableSetValues = getVariableSetValues(session, sProcessId, sActivityId, sVariableIds);
      transaction.commit();
      return mVariableSetValues; } catch (HibernateException he) {
      try {
        if (transaction != null) transaction.rollback(); } catch (HibernateException he1) {
        log.error(he.getMessage(), he1);
      }
      throw he;
    }
  }
}
