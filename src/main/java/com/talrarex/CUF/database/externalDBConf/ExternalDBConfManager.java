/*
 * Stores and reads external database connection configurations through Hibernate, one static
 * method per operation. Each method takes a session from CUFHibernateUtil and fails with
 * HibernateException if it is null or closed. It then wraps its single save, update, delete or
 * query in its own transaction and commits it. In finally it releases the session through
 * CUFHibernateUtil and closes it directly if still open. No session or transaction outlives a
 * call, and exceptions are rethrown unchanged; deleteAll combines getAll and delete, so it spans
 * many separate transactions.
 */
package com.talrarex.CUF.database.externalDBConf;

import com.talrarex.CUF.util.extension.CUFHibernateUtil;

import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;

public class ExternalDBConfManager 
{
	/**
	 * Zapisuje do bazy danych nowa konfiguracje bazy danych 
	 * @param oneConf nowa konfiguracja bazy danych
	 * @throws HibernateException
	 * @throws Exception
	 */
	static public void save(ExternalDBConf oneConf) throws HibernateException, Exception
	{ 
		Session session = null;
		Transaction tx = null;
		try
		{   
			session = CUFHibernateUtil.getSession();
			// The check comes before beginTransaction, so no transaction is ever started on an
			// unusable session.
			if (session == null || !session.isOpen() )
	            throw new HibernateException("Sesja jest null lub zamknieta!");
			tx = session.beginTransaction();
			session.save(oneConf);
			// Nothing is written until this commit; if save or commit throws, control skips
			// straight to the rethrow and then the finally block.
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
				// Runs on success and failure alike. closeSession goes first, and the direct close
				// below acts only if the session is still open afterwards. A HibernateException
				// raised here replaces any exception already leaving the try block.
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
	 * Aktualizuje do bazy danych nowa konfiguracje bazy danych 
	 * @param oneConf edytowana konfiguracja bazy danych
	 * @throws HibernateException
	 * @throws Exception
	 */
	static public void update(ExternalDBConf oneConf) throws HibernateException, Exception
	{ 
		Session session = null;
		Transaction tx = null;
		try
		{   
			session = CUFHibernateUtil.getSession();
			if (session == null || !session.isOpen() )
	            throw new HibernateException("Sesja jest null lub zamknieta!");
			tx = session.beginTransaction();
			session.update(oneConf);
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
	 * Usuwa z bazy danych konfiguracje bazy danych 
	 * @param oneConf konfiguracja do usuniecia
	 * @throws HibernateException
	 * @throws Exception
	 */
	static public void delete(ExternalDBConf oneConf) throws HibernateException, Exception
	{ 
		Session session = null;
		Transaction tx = null;
		try
		{   
			session = CUFHibernateUtil.getSession();
			if (session == null || !session.isOpen() )
	            throw new HibernateException("Sesja jest null lub zamknieta!");
			tx = session.beginTransaction();
			session.delete(oneConf);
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
	* Daje liste wszystkich zadeklarowanych konfiguracji dla bazy danych 
	 * @return liste konfiguracji bazy danych
	 * @throws HibernateException
	 * @throws Exception
	 */
	static public List<ExternalDBConf> getAll() throws HibernateException, Exception
	{
		java.util.List<ExternalDBConf> result=null;
		Session session = null;
		Transaction tx = null;
		 
		try
		{   
			session = CUFHibernateUtil.getSession();
			if (session == null || !session.isOpen())
	            throw new HibernateException("Sesja jest null lub zamknieta!");
			tx = session.beginTransaction();
			 
			// A Criteria with no restrictions selects every ExternalDBConf row, and an empty table
			// yields an empty list. The cast is unchecked and depends on the criteria class.
			result = (java.util.List<ExternalDBConf>)session
					.createCriteria(ExternalDBConf.class)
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
	    // Reached only when nothing was thrown, so the value returned is the list the query
	    // produced.
	    return result;
	}
	
	/**
	 * Unlike every other member this is an instance method, so callers need an
	 * ExternalDBConfManager object even though it calls only static methods.
	 */
	public void deleteAll() throws HibernateException, Exception
	{
		List<ExternalDBConf> AllConfList = getAll();
		try
		{
			// Each delete opens and commits its own transaction. If the third of five deletes
			// fails, the first two stay deleted and the last three remain. An empty list does
			// nothing.
			for( ExternalDBConf oneConf : AllConfList)
				delete(oneConf);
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
	 * Sprawdza czy baza konfiguracji juz istnieje 
	 * @param sName nazwa bazy danych
	 * @param sUrl adres URL do bazy
	 * @param sDriver uzywany driver
	 * @param sLogin login do uzycia 
	 * @param sPassword haslo do uzycia
	 * @return identyfikator konfiguracji - jesli istnieje, -1 - jesli jeszcze nie istnieje
	 * @throws HibernateException
	 * @throws Exception
	 */
	static public long checkExistence(String sName, String sUrl, String sDriver, String sLogin, String sPassword) throws HibernateException, Exception
	{ 
		
		ExternalDBConf conf = null;
		Session session = null;
		Transaction tx = null;
		// -1 is the value handed back when no stored configuration matches.
		long result = -1;
		try
		{   
			session = CUFHibernateUtil.getSession();
			if (session == null || !session.isOpen() )
	            throw new HibernateException("Sesja jest null lub zamknieta!");
			tx = session.beginTransaction();
			// A row matches only if all five fields are equal. A null argument compared with =
			// matches no row, giving -1. If several rows match, uniqueResult throws instead of
			// choosing one.
			conf = (ExternalDBConf)session.createQuery("from ExternalDBConf where externalDBConfName=:sName and url=:sUrl and driver=:sDriver and login=:sLogin and password=:sPassword")
			.setParameter("sName",sName)
			.setParameter("sUrl",sUrl)
			.setParameter("sDriver",sDriver)
			.setParameter("sLogin",sLogin)
			.setParameter("sPassword",sPassword)
			.uniqueResult();
			tx.commit();
			// Returning inside try still runs the finally block first; a stored row equal on all
			// five fields with id 7 yields 7.
			if( conf == null )
				return result;
			else
				return conf.getId();
			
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
	 * Returns every configuration with exactly this name, sorted by URL, under the same session
	 * pattern; an unknown name gives an empty list.
	 */
	static public List<ExternalDBConf> getExternalDBConfForName(String name) throws HibernateException, Exception
	{
		java.util.List<ExternalDBConf> result=null;
		Session session = null;
		Transaction tx = null;
		 
		try
		{   
			session = CUFHibernateUtil.getSession();
			if (session == null || !session.isOpen())
	            throw new HibernateException("Sesja jest null lub zamknieta!");
			tx = session.beginTransaction();
			 
			result = (java.util.List<ExternalDBConf>)session
					.createQuery("from ExternalDBConf where externaldbconfname=:ident order by url")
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
}
