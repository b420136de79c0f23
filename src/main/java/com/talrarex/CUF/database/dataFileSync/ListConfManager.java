/*
 * Stores, updates, deletes and reads ListConf records through Hibernate, and runs a
 * caller-supplied query through DirectQuery, turning each result row into a map keyed by name.
 * Each ListConf operation takes a session from CUFHibernateUtil, throws if it is null or closed,
 * runs in one transaction, and closes the session in finally. deleteAll first loads every
 * configuration with getAll and then calls delete for each one, so every deletion uses its own
 * session and transaction.
 */
package com.talrarex.CUF.database.dataFileSync;

import com.talrarex.CUF.util.extension.CUFHibernateUtil;
import com.talrarex.database.hibernate.DirectQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.type.NullableType;

public class ListConfManager {

    /**
     * Persists oneConf as a new row in one committed transaction; any exception is rethrown after
     * the session is closed.
     */
    public static void save(ListConf oneConf) throws HibernateException, Exception{

        Session session = null;
		Transaction transaction = null;

		try
		{
			session = CUFHibernateUtil.getSession();
			if(session == null || ( session != null && ! session.isOpen()))
			{
				throw new HibernateException("Sesja jest null lub zamknieta!");
			}  	
			
			transaction = session.beginTransaction();
			session.save(oneConf);
			transaction.commit();
        } catch (HibernateException e) {
            throw e;
        } catch (Exception e) {
            throw e;
        } finally {
			try
			{
				CUFHibernateUtil.closeSession();
				if(session != null && session.isOpen())
					session.close();
			}
            catch (HibernateException he)
			{
				throw he;
			}
        }
    }

    /**
     * Writes the state of oneConf to its stored row, so oneConf must carry the identifier of an
     * existing configuration.
     */
    public static void update(ListConf oneConf) throws HibernateException, Exception{

        Session session = null;
		Transaction transaction = null;

		try
		{
			session = CUFHibernateUtil.getSession();
			if(session == null || ( session != null && ! session.isOpen()))
			{
				throw new HibernateException("Sesja jest null lub zamknieta!");
			}

			transaction = session.beginTransaction();
			session.update(oneConf);
			transaction.commit();
        } catch (HibernateException e) {
            throw e;
        } catch (Exception e) {
            throw e;
        } finally {
			try
			{
				CUFHibernateUtil.closeSession();
				if(session != null && session.isOpen())
					session.close();
			}
            catch (HibernateException he)
			{
				throw he;
			}
        }
    }

    /**
     * Removes the stored row matching oneConf's identifier in one committed transaction.
     */
    public static void delete(ListConf oneConf) throws HibernateException, Exception{

        Session session = null;
		Transaction transaction = null;

		try
		{
			session = CUFHibernateUtil.getSession();
			if(session == null || ( session != null && ! session.isOpen()))
			{
				throw new HibernateException("Sesja jest null lub zamknieta!");
			}   	
			
			transaction = session.beginTransaction();
			session.delete(oneConf);
			transaction.commit();
        } catch (HibernateException e) {
            throw e;
        } catch (Exception e) {
            throw e;
        } finally {
			try
			{
				CUFHibernateUtil.closeSession();
				if(session != null && session.isOpen())
					session.close();
			}
            catch (HibernateException he)
			{
				throw he;
			}
        }
    }

    /**
     * If one delete fails, configurations deleted before it stay deleted and the exception
     * propagates.
     */
    public static void deleteAll() throws HibernateException, Exception{

        List<ListConf> AllConfList = getAll();

        try {
            for (ListConf oneConf : AllConfList) {
                delete(oneConf);
            }
        } catch (HibernateException he) {
            throw he;
        } catch (Exception e) {
            throw e;
        }

    }

    @SuppressWarnings("unchecked")
	public static List<ListConf> getAll() throws HibernateException, Exception{
        List<ListConf> result = null;
        Session session = null;
		Transaction transaction = null;

		try
		{
			session = CUFHibernateUtil.getSession();
			if(session == null || ( session != null && ! session.isOpen()))
			{
				throw new HibernateException("Sesja jest null lub zamknieta!");
			}   	
			
			transaction = session.beginTransaction();
            result = session.createCriteria(ListConf.class).list();
			transaction.commit();
        } catch (HibernateException e) {
            throw e;
        } catch (Exception e) {
            throw e;
        } finally {
			try
			{
				CUFHibernateUtil.closeSession();
				if(session != null && session.isOpen())
					session.close();
			}
            catch (HibernateException he)
			{
				throw he;
			}
        }

        return result;
    }

	/**
	 * Looks up the configuration whose listName equals sName and returns null when none matches;
	 * uniqueResult throws if several rows share the name.
	 */
	public static ListConf getListConfByName(String sName) throws HibernateException, Exception{
        ListConf result = null;
        Session session = null;
		Transaction transaction = null;

		try
		{
			session = CUFHibernateUtil.getSession();
			if(session == null || ( session != null && ! session.isOpen()))
			{
				throw new HibernateException("Sesja jest null lub zamknieta!");
			}   	
			
			transaction = session.beginTransaction();
            result = (ListConf) session.createQuery("from ListConf where listName=:name").setParameter("name", sName).uniqueResult();
			transaction.commit();
        } catch (HibernateException e) {
			// Only a HibernateException triggers a rollback here; other exceptions go straight to
			// finally.
			try
			{
				// The guard checks that the session is open rather than that the transaction is
				// active, and if the rollback itself fails, that error is thrown instead of e.
				if(transaction != null && session.isOpen())
				{
					transaction.rollback();
				}
			}
			catch (HibernateException he)
			{
				throw he;
			}
			throw e;
        }
        finally {
			try
			{
				CUFHibernateUtil.closeSession();
				if(session != null && session.isOpen())
					session.close();
			}
            catch (HibernateException he)
			{
				throw he;
			}
        }

        return result;
    }

    /**
     * Runs sQuery through DirectQuery with an empty where-condition map and turns each Object[]
     * row into a map from the hmQueryIds keys to cell strings; for example, keys id and name with
     * row [7, null] give {id="7", name=null}, and a null result list gives an empty list.
     */
    public static List<Map<String, String>> getAllByCriteria(String sQuery, LinkedHashMap <String, NullableType> hmQueryIds) throws Exception{

         List<Map<String, String>> results = new ArrayList<Map<String, String>>();


        //Wykonanie zapytania i pobieranie wyników
        DirectQuery dc = new DirectQuery();
        HashMap<String,String> hmWhereCondition = new HashMap<String, String>();


        List <Object[]> list = null;
        try {

            list = dc.createHibrenateQuery(sQuery, 0, 0,hmQueryIds, hmWhereCondition);

            //Obsluga wyników
            if(list!=null){
                Set<String> sKey = hmQueryIds.keySet();

                for(Object[] singleRow : list)
                {
                    // Each row map is a plain HashMap, so the key order of hmQueryIds is not kept
                    // in the returned maps.
                    Map<String, String> singleRowMap = new HashMap<String , String>();
                    int i=0;
                  // Values are matched to keys by position, so the select list must follow the
                  // map's key order; a null cell is mapped to a null value.
                  for(String singleKey : sKey)
                    {
                        // Each row must have at least as many cells as there are keys, or the
                        // index runs past the array; extra cells are ignored.
                        singleRowMap.put(singleKey, singleRow[i] == null ? null : singleRow[i].toString());
                        i++;
                    }
                  results.add(singleRowMap);
                }
            }

            return results;
        } catch (Exception e1) {
            throw e1;
        }

    }

}
