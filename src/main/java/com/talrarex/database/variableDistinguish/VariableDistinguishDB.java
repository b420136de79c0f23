/*
 * Static Hibernate data-access methods save, merge, delete and look up VariableDistinguishTable
 * rows, and each call that touches the database runs in its own transaction on a session obtained
 * from HibernateUtil. The methods share one shape: get a session, begin a transaction, do one
 * operation and commit. On a HibernateException they try a rollback and rethrow the original
 * exception. The two list lookups select rows by query-by-example, using a probe object that holds
 * a single criterion and nulls. deleteAllVariableDistinguish combines the view lookup with per-row
 * deletes, so each row is removed in a separate transaction.
 */
package com.talrarex.database.variableDistinguish;

import com.talrarex.database.hibernate.HibernateUtil;

import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Example;

public class VariableDistinguishDB {

    public static Logger log = Logger.getLogger(VariableDistinguishDB.class);

    /**
     * Saves a new row and returns the identifier read back from the same object after commit;
     * session.save assigns the identifier to the passed instance, so the caller's object carries
     * it afterwards as well.
     */
    public static long addVariableDistinguish(VariableDistinguishTable variableDistinguish) throws HibernateException
    {
        log.debug("************************* addVariableDistinguish ********************");

        Session session = null;
        Transaction transaction = null;

        try
        {
            session = HibernateUtil.getSession();
            transaction = session.beginTransaction();
            session.save(variableDistinguish);
            transaction.commit();
            return variableDistinguish.getId();
        }
        catch(HibernateException he)
        {
            try
            {
                // A rollback is attempted only when a transaction was begun and the session is
                // still open. A rollback failure is logged with the original message, and the
                // original exception he is then rethrown so the first cause reaches the caller.
                if ( transaction != null )
                {
                    if ( session.isOpen() )
                        transaction.rollback();
                }
            }
            catch(HibernateException he1)
            {
                log.error(he.getMessage(), he1);
            }
            throw he;
        }
        finally
        {
            try
            {
                // HibernateUtil.closeSession runs first, then the local session is closed too if
                // it still reports open; a HibernateException while closing is only logged, so it
                // does not replace the returned id or the exception already propagating.
                HibernateUtil.closeSession();
                if ( session != null )
                    if ( session.isOpen() )
                        session.close();
            }
            catch(HibernateException he)
            {
                log.error(he.getMessage(), he);
            }
        }
    }

    /**
     * Uses merge, which copies the given object's state onto the persistent instance with the same
     * identifier instead of attaching the argument itself, so the passed object stays detached and
     * later edits to it are not saved by this session.
     */
    public static void changeVariableDistinguish(VariableDistinguishTable variableDistinguish) throws HibernateException
    {
        log.debug("************************* changeVariableDistinguish ********************");

        Session session = null;
        Transaction transaction = null;

        try
        {
            session = HibernateUtil.getSession();
            transaction = session.beginTransaction();
            session.merge(variableDistinguish);
            transaction.commit();
        }
        catch(HibernateException he)
        {
            try
            {
                if ( transaction != null )
                {
                    if ( session.isOpen() )
                        transaction.rollback();
                }
            }
            catch(HibernateException he1)
            {
                log.error(he.getMessage(), he1);
            }
            throw he;
        }
        finally
        {
            try
            {
                HibernateUtil.closeSession();
                if ( session != null )
                    if ( session.isOpen() )
                        session.close();
            }
            catch(HibernateException he)
            {
                log.error(he.getMessage(), he);
            }
        }
    }

    /**
     * session.delete removes the row matching the object's identifier; the object may come from an
     * earlier session, as in deleteAllVariableDistinguish, which passes instances loaded by a
     * separate lookup call.
     */
    public static void deleteVariableDistinguish(VariableDistinguishTable variableDistinguish) throws HibernateException
    {
        log.debug("************************* deleteVariableDistinguish ********************");

        Session session = null;
        Transaction transaction = null;

        try
        {
            session = HibernateUtil.getSession();
            transaction = session.beginTransaction();
            session.delete(variableDistinguish);
            transaction.commit();
        }
        catch(HibernateException he)
        {
            try
            {
                if ( transaction != null )
                {
                    if ( session.isOpen() )
                        transaction.rollback();
                }
            }
            catch(HibernateException he1)
            {
                log.error(he.getMessage(), he1);
            }
            throw he;
        }
        finally
        {
            try
            {
                HibernateUtil.closeSession();
                if ( session != null )
                    if ( session.isOpen() )
                        session.close();
            }
            catch(HibernateException he)
            {
                log.error(he.getMessage(), he);
            }
        }
    }

    public static List<VariableDistinguishTable> getAllVariablesDistinguish(String sViewId) throws HibernateException
    {
        log.debug("************************* getAllVariablesDistinguish ********************");

        Session session = null;
        Transaction transaction = null;
        Criteria criteria = null;
        List<VariableDistinguishTable> variableDistinguishList = null;

        try
        {
            session = HibernateUtil.getSession();
            transaction = session.beginTransaction();

            // Probe object for query-by-example: sViewId goes in as the first constructor argument
            // and every other argument is null. Example.create ignores null-valued properties by
            // default, so only properties the constructor leaves non-null become equality
            // conditions.
            VariableDistinguishTable variableDistinguish = new VariableDistinguishTable(sViewId, null, null, null, null, null, null, null, null);
            Example example = Example.create(variableDistinguish);
            criteria = session.createCriteria(VariableDistinguishTable.class);
            criteria = criteria.add(example);
            List<VariableDistinguishTable> alLista = criteria.list();
            // Hibernate's Criteria.list returns a list even when nothing matches, so no match
            // gives an empty list; null is returned only if list itself returned null.
            if (alLista!=null) variableDistinguishList = alLista;
            transaction.commit();
            return variableDistinguishList;
        }
        catch(HibernateException he)
        {
            try
            {
                if ( transaction != null )
                {
                    if ( session.isOpen() )
                        transaction.rollback();
                }
            }
            catch(HibernateException he1){ log.error(he.getMessage(), he1); }
            throw he;
        }
    }

    /**
     * Loads every row for the view, then deletes them one at a time; each delete commits on its
     * own, so if one fails the rows removed before it stay deleted and the exception ends the
     * loop.
     */
    public static void deleteAllVariableDistinguish(String viewId) {
        List<VariableDistinguishTable> distinctions = getAllVariablesDistinguish(viewId);
        for (VariableDistinguishTable distinction : distinctions) {
            deleteVariableDistinguish(distinction);
        }
    }
    
    public static List<VariableDistinguishTable> getAllVariablesDistinguishByVariableId(String sVariableId) throws HibernateException
    {
        log.debug("************************* getAllVariablesDistinguishByVariableId ********************");

        Session session = null;
        Transaction transaction = null;
        Criteria criteria = null;

        try
        {
            session = HibernateUtil.getSession();
            transaction = session.beginTransaction();
            
            // Same query-by-example probe as the view lookup, but sVariableId goes in as the third
            // constructor argument, so rows are matched on the property that argument fills.
            VariableDistinguishTable variableDistinguish = new VariableDistinguishTable(null, null, sVariableId, null, null, null, null, null, null);
            Example example = Example.create(variableDistinguish);
            criteria = session.createCriteria(VariableDistinguishTable.class);
            criteria = criteria.add(example);
            List<VariableDistinguishTable> variableDistinguishList = criteria.list();
            transaction.commit();
            return variableDistinguishList;
        }
        catch(HibernateException he)
        {
            try
            {
                if ( transaction != null )
                {
                    if ( session.isOpen() )
                        transaction.rollback();
                }
            }
            catch(HibernateException he1){ log.error(he.getMessage(), he1); }
            throw he;
        }
        finally
        {
            try
            {
                HibernateUtil.closeSession();
                if ( session != null )
                    if ( session.isOpen() )
                        session.close();
            }
            catch(HibernateException he){ log.error(he.getMessage(), he); }
        }
    }

    public static VariableDistinguishTable getVariablesDistinguishById(Long lId) throws HibernateException
    {
        log.debug("************************* getVariablesDistinguishById ********************");

        Session session = null;
        Transaction transaction = null;

        try
        {
            session = HibernateUtil.getSession();
            transaction = session.beginTransaction();
            // session.get returns null when no row has this identifier, so a missing row reaches
            // the caller as a null result, not as an exception.
            VariableDistinguishTable variableDistinguishTable = (VariableDistinguishTable)session.get(VariableDistinguishTable.class, lId);
            transaction.commit();
            return variableDistinguishTable;
        }
        catch(HibernateException he)
        {
            try
            {
                if ( transaction != null )
                {
                    if ( session.isOpen() )
                        transaction.rollback();
                }
            }
            catch(HibernateException he1){ log.error(he.getMessage(), he1); }
            throw he;
        }
        finally
        {
            try
            {
                HibernateUtil.closeSession();
                if ( session != null )
                    if ( session.isOpen() )
                        session.close();
            }
            catch(HibernateException he){ log.error(he.getMessage(), he); }
        }
    }
}
