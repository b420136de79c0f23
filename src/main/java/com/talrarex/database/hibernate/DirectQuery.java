/*
 * Runs native SQL through Hibernate. Each where-condition entry is bound as a named string
 * parameter, each return column is registered as a typed scalar, and optional paging is applied.
 * The session overload only builds and lists the query in a session the caller controls. The other
 * overload takes the current session from HibernateUtil, begins a transaction, runs the query and
 * commits, and on failure attempts a rollback before rethrowing.
 */
package com.talrarex.database.hibernate;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.type.NullableType;

public class DirectQuery
{

  public static Logger log = Logger.getLogger(DirectQuery.class);

  public List<Object[]> createHibrenateQuery(Session session, String sQuery, int iOffset, int iLimit, LinkedHashMap<String, NullableType> hmQueryIds, HashMap<String, String> hmWhereCondition) throws Exception
  {
    SQLQuery sqlQuery = session.createSQLQuery(sQuery);

    //setowanie warunków
    Set<String> setWhereCondition = hmWhereCondition.keySet();
    for (String sConditionKey : setWhereCondition)
    {
      String sValue = hmWhereCondition.get(sConditionKey);
      log.debug("Condition:" + sConditionKey + " value: " + sValue);
      sqlQuery.setString(sConditionKey, sValue);
    }

    //setowanie zwracanych kol
    Set<String> setQueryIds = hmQueryIds.keySet();
    for (String sQueryIdsKey : setQueryIds)
    {
      NullableType scalarType = hmQueryIds.get(sQueryIdsKey);
      sqlQuery.addScalar(sQueryIdsKey, scalarType);
    }

    // A zero or negative offset or limit leaves that paging step off, so a limit of 0 returns all
    // rows.
    if (iOffset > 0)
    {
      sqlQuery.setFirstResult(iOffset);
    }

    if (iLimit > 0)
    {
      sqlQuery.setMaxResults(iLimit);
    }
    return sqlQuery.list();
  }

  public List<Object[]> createHibrenateQuery(String sQuery, int iOffset, int iLimit, LinkedHashMap<String, NullableType> hmQueryIds, HashMap<String, String> hmWhereCondition) throws Exception
  {

    List<Object[]> result = null;
    Session session = HibernateUtil.getSession();
    Transaction transaction = session.beginTransaction();

    createHibrenateQuery(session, sQuery, iOffset, iLimit, hmQueryIds, hmWhereCondition);

    SQLQuery sqlQuery = session.createSQLQuery(sQuery);

    //setowanie warunków
    Set<String> setWhereCondition = hmWhereCondition.keySet();
    for (String sConditionKey : setWhereCondition)
    {
      String sValue = hmWhereCondition.get(sConditionKey);
      log.debug("Condition:" + sConditionKey + " value: " + sValue);
      sqlQuery.setString(sConditionKey, sValue);
    }

    //setowanie zwracanych kol
    Set<String> setQueryIds = hmQueryIds.keySet();
    for (String sQueryIdsKey : setQueryIds)
    {
      NullableType scalarType = hmQueryIds.get(sQueryIdsKey);
      sqlQuery.addScalar(sQueryIdsKey, scalarType);
    }

    if (iOffset > 0)
    {
      sqlQuery.setFirstResult(iOffset);
    }

    if (iLimit > 0)
    {
      sqlQuery.setMaxResults(iLimit);
    }

    try
    {
      log.debug("Query: " + sqlQuery.getQueryString());

      result = sqlQuery.list();
      transaction.commit();

    }
    catch (Exception he)
    {
      try
      {
        if (transaction != null && session.isOpen())
        {
          transaction.rollback();
        }
      }
      catch (HibernateException he2)
      {
        // A rollback failure is only logged, so the original query exception is the one rethrown.
        log.error(he.getMessage(), he2);

      }

      throw (he);

    }
    return result;
  }
}
