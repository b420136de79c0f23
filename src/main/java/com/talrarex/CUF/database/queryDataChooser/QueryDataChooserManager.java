/*
 * Persists and looks up saved data-chooser queries through Hibernate. Each stored record holds a
 * name, query text, parameters, a count query, an external-database flag, a configuration name and
 * a result class name. Every static method opens its own session via CUFHibernateUtil, rejects a
 * null or closed one and runs a single operation in a transaction it commits itself. In finally
 * each releases the session, and any exception passes to the caller unchanged. Nothing is shared
 * between calls, so deleteAll, built from getAll and delete, commits each removal separately. The
 * two existence checks differ only in how many fields they compare.
 */
package com.talrarex.CUF.database.queryDataChooser;

import com.talrarex.CUF.util.extension.CUFHibernateUtil;

import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;

public class QueryDataChooserManager 
{
	/**
	 * Zapisuje do bazy danych nowe zapytanie 
	 * @param oneQuery nowe zapytanie
	 * @throws HibernateException
	 * @throws Exception
	 */
	static public void save(QueryDataChooser oneQuery) throws HibernateException, Exception
	{ 
		Session session = null;
		Transaction tx = null;
		try
		{   
			session = CUFHibernateUtil.getSession();
			// Guarding here means beginTransaction is never called on a session that is missing or
			// already closed.
			if (session == null || !session.isOpen() )
	            throw new HibernateException("Sesja jest null lub zamknieta!");
			tx = session.beginTransaction();
			session.save(oneQuery);
			// The new record becomes durable only at this commit; a failure in save or commit
			// leaves the finally block to release the session before the exception reaches the
			// caller.
			tx.commit();
		}
		catch (HibernateException he)
	    {
	       throw he;
	    }
		catch (Exception e)
	    {
	       throw e;
	    }
		finally 
		{
			try
			{
				// Executes whether or not the try block succeeded: the utility close runs first
				// and the session is closed directly only if it reports itself still open. An
				// exception thrown in this block supersedes whatever the try block was
				// propagating.
				CUFHibernateUtil.closeSession();
				if( session != null && session.isOpen())
					session.close();
			}
			catch(HibernateException he)
			{
				throw he;
			}
		}   
	}
	
	/**
	 * Aktualizuje zapytanie 
	 * @param oneQuery edytowane zapytanie
	 * @throws HibernateException
	 * @throws Exception
	 */
	static public void update(QueryDataChooser oneQuery) throws HibernateException, Exception
	{ 
		Session session = null;
		Transaction tx = null;
		try
		{   
			session = CUFHibernateUtil.getSession();
			if (session == null || !session.isOpen() )
	            throw new HibernateException("Sesja jest null lub zamknieta!");
			tx = session.beginTransaction();
			session.update(oneQuery);
			tx.commit();
		}
		catch (HibernateException he)
	    {
	       throw he;
	    }
		catch (Exception e)
	    {
	       throw e;
	    }
		finally 
		{
			try
			{
				CUFHibernateUtil.closeSession();
				if( session != null && session.isOpen())
					session.close();
			}
			catch(HibernateException he)
			{
				throw he;
			}
		}   
	}
	
	/**
	 * Usuwa zapytanie 
	 * @param oneQuery zapytanie do usuniecia
	 * @throws HibernateException
	 * @throws Exception
	 */
	static public void delete(QueryDataChooser oneQuery) throws HibernateException, Exception
	{ 
		Session session = null;
		Transaction tx = null;
		try
		{   
			session = CUFHibernateUtil.getSession();
			if (session == null || !session.isOpen() )
	            throw new HibernateException("Sesja jest null lub zamknieta!");
			tx = session.beginTransaction();
			session.delete(oneQuery);
			tx.commit();
		}
		catch (HibernateException he)
	    {
	       throw he;
	    }
		catch (Exception e)
	    {
	       throw e;
	    }
		finally 
		{
			try
			{
				CUFHibernateUtil.closeSession();
				if( session != null && session.isOpen())
					session.close();
			}
			catch(HibernateException he)
			{
				throw he;
			}
		}   
	}
	
	/**
	* Daje liste wszystkich zadeklarowanych zapytan
	 * @return liste wszystkich zapytan
	 * @throws HibernateException
	 * @throws Exception
	 */
	static public List<QueryDataChooser> getAll() throws HibernateException, Exception
	{
		java.util.List<QueryDataChooser> result=null;
		Session session = null;
		Transaction tx = null;
		 
		try
		{   
			session = CUFHibernateUtil.getSession();
			if (session == null || !session.isOpen())
	            throw new HibernateException("Sesja jest null lub zamknieta!");
			tx = session.beginTransaction();
			 
			// No restrictions are added, so this loads every QueryDataChooser row; with none
			// stored the result is an empty list, not null.
			result = (java.util.List<QueryDataChooser>)session
					.createCriteria(QueryDataChooser.class)
					.list();
			tx.commit();
		}
	    catch (HibernateException e)
	    {
	       throw e;
	    }
	    catch (Exception e)
	    {
	        throw e;
	    }
	    finally 
	    {
	    	try
			{
	    		CUFHibernateUtil.closeSession();
	    		if( session != null && session.isOpen())
					session.close();
			}
			catch(HibernateException he)
			{
				throw he;
			}
	       
	    }
	    // Only reached without an exception, so the caller receives the list the query produced.
	    return result;
	}
	
	/**
	 * An instance method, unlike the static ones it calls, so an object of this class must exist
	 * to use it.
	 */
	public void deleteAll() throws HibernateException, Exception
	{
		List<QueryDataChooser> AllQueryList = getAll();
		try
		{
			// Every delete call commits independently, so a failure partway leaves earlier queries
			// removed and later ones in place; an empty list leaves the loop without doing
			// anything.
			for( QueryDataChooser oneQuery : AllQueryList)
				delete(oneQuery);
		}
		catch (HibernateException he)
	    {
	       throw he;
	    }
	    catch (Exception e)
	    {
	        throw e;
	    }
	}
	
	/**
	 * Sprawdza czy zapytanie juz istnieje 
	 * @param sName nazwa zapytania
	 * @param sQuery zapytanie
	 * @param sParameters parametry zapytania
	 * @param sCountQuery zapytanie zliczajace ilosc rekordow
	 * @param sExternalDB true - zapytanie jest do bazy zewnetrznej, false - zapytanie do bazy wewnetrznej
	 * @param sConfName nazwa konfiguracji bazy, ktorej dotyczy zapytanie
	 * @param sClassName pelna nazwa (lacznie z pakietem) klasy zwracanego obiektu
	 * @return identyfikator zapytania - jesli istnieje, -1 - jesli jeszcze nie istnieje
	 * @throws HibernateException
	 * @throws Exception
	 */
	static public long checkExistence(String sName, String sQuery, String sParameters, String sCountQuery, String sExternalDB, String sConfName, String sClassName) throws HibernateException, Exception
	{ 
		
		QueryDataChooser query = null;
		Session session = null;
		Transaction tx = null;
		// Kept at -1 and returned as the "no such query" answer.
		long result = -1;
		try
		{   
			session = CUFHibernateUtil.getSession();
			if (session == null || !session.isOpen() )
	            throw new HibernateException("Sesja jest null lub zamknieta!");
			tx = session.beginTransaction();
			// All seven properties must equal the arguments, with externalDB compared against the
			// string passed in. Any null argument fails its = test, so the method returns -1. Two
			// or more matching rows make uniqueResult throw rather than return either id.
			query = (QueryDataChooser)session.createQuery("from QueryDataChooser where name=:sName and query=:sQuery and parameters=:sParameters and countQuery=:sCountQuery and externalDB=:sExternalDB and externalDBConfName=:sConfName and fullClassName=:sClassName")
			.setParameter("sName",sName)
			.setParameter("sQuery",sQuery)
			.setParameter("sParameters",sParameters)
			.setParameter("sCountQuery",sCountQuery)
			.setParameter("sExternalDB",sExternalDB)
			.setParameter("sConfName",sConfName)
			.setParameter("sClassName",sClassName)
			.uniqueResult();
			tx.commit();
			// The early return still passes through finally. A matching row with id 3 gives 3; no
			// match gives -1.
			if( query == null )
				return result;
			else
				return query.getId();
			
		}
		catch (HibernateException he)
	    {
	       throw he;
	    }
		catch (Exception e)
	    {
	       throw e;
	    }
		finally 
		{
			try
			{
				CUFHibernateUtil.closeSession();
				if( session != null && session.isOpen())
					session.close();
			}
			catch(HibernateException he)
			{
				throw he;
			}
		}   
	}
	/**
	 * Lists every query whose name equals the argument, ordered by query text, following the same
	 * session and transaction steps; an unknown name yields an empty list.
	 */
	public static List<QueryDataChooser> getQueryDataChooserForName(String name) throws HibernateException, Exception
	{
		java.util.List<QueryDataChooser> result=null;
		Session session = null;
		Transaction tx = null;
		 
		try
		{   
			session = CUFHibernateUtil.getSession();
			if (session == null || !session.isOpen())
	            throw new HibernateException("Sesja jest null lub zamknieta!");
			tx = session.beginTransaction();
			 
			result = (java.util.List<QueryDataChooser>)session
					.createQuery("from QueryDataChooser where name=:ident order by query")
					.setParameter("ident",name)
					.list();
			tx.commit();
		}
	    catch (HibernateException e)
	    {
	       throw e;
	    }
	    catch (Exception e)
	    {
	        throw e;
	    }
	    finally 
	    {
	    	try
			{
	    		CUFHibernateUtil.closeSession();
	    		if( session != null && session.isOpen())
					session.close();
			}
			catch(HibernateException he)
			{
				throw he;
			}
	       
	    }
	    return result;
	}
	
	/**
	 * Sprawdza czy zapytanie juz istnieje PRZY ZALOZENIU ZE NAZWA I ZAPYTANIE DAJE UNIKALNY IDENTYFIKATOR ZAPYTANIA
	 * @param sName nazwa zapytania
	 * @param sQuery zapytanie
	 * @return identyfikator zapytania - jesli istnieje, -1 - jesli jeszcze nie istnieje
	 * @throws HibernateException
	 * @throws Exception
	 */
	static public long checkExistenceOnlyQuery(String sName, String sQuery) throws HibernateException, Exception
	{ 
		
		QueryDataChooser query = null;
		Session session = null;
		Transaction tx = null;
		long result = -1;
		try
		{   
			session = CUFHibernateUtil.getSession();
			if (session == null || !session.isOpen() )
	            throw new HibernateException("Sesja jest null lub zamknieta!");
			tx = session.beginTransaction();
			// Compares name and query text only. A row with id 12 is returned even if its
			// parameters, count query or configuration differ from the caller's, and two rows
			// sharing name and text make uniqueResult throw.
			query = (QueryDataChooser)session.createQuery("from QueryDataChooser where name=:sName and query=:sQuery")
			.setParameter("sName",sName)
			.setParameter("sQuery",sQuery)
			.uniqueResult();
			tx.commit();
			// As in checkExistence, this returns from inside try, and the session is released in
			// finally before the id or -1 reaches the caller.
			if( query == null )
				return result;
			else
				return query.getId();
			
		}
		catch (HibernateException he)
	    {
	       throw he;
	    }
		catch (Exception e)
	    {
	       throw e;
	    }
		finally 
		{
			try
			{
				CUFHibernateUtil.closeSession();
				if( session != null && session.isOpen())
					session.close();
			}
			catch(HibernateException he)
			{
				throw he;
			}
		}   
	}
}
