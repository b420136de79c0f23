/*
 * Stores, changes, removes and looks up ExternalDBConf records through Hibernate, using one
 * short-lived session for each call. Each static method gets a session from CUFHibernateUtil and
 * throws HibernateException if that session is null or closed. Otherwise it begins a transaction,
 * runs a single save, update, delete or query, and commits. In finally it calls
 * CUFHibernateUtil.closeSession and then closes the session itself if it is still open. deleteAll
 * builds on getAll and delete, so every record is removed in its own session and transaction.
 */
package com.talrarex.CUF.database.externalDBConf;

import com.talrarex.CUF.util.extension.CUFHibernateUtil;

import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;

public class ExternalDBConfManager 
{

		public static void save(ExternalDBConf oneConf) throws HibernateException, Exception 
		{
			Session session = null;
			Transaction tx = null;
			try
			{
				session = CUFHibernateUtil.getSession();
				// Work runs only on a live session; the else branch throws, and finally still runs
				// the close steps.
				if(session != null && session.isOpen())
				{
					//Uzyskaj transakcję
					  tx = session.beginTransaction();
					//zapisz konfigurację
					  session.save(oneConf);
					  tx.commit();
				}else
				{
					//Sesja jest nullem lub jest zamknięta
				    throw new HibernateException("Sesja jest null lub zamknieta!");
				}
			}catch(HibernateException e)
			{
				throw e;
			}catch(Exception e)
			{
				throw e;
			}finally
			{
				try {
					// closeSession runs first, and the isOpen test then closes the local reference
					// only if that call left it open, so an already closed session is not closed
					// again.
					CUFHibernateUtil.closeSession();
					if (session != null && session.isOpen())
						session.close();
				} catch (HibernateException he) {
					throw he;
				}
			}
		}
		
		public static void update(ExternalDBConf oneConf) throws HibernateException, Exception 
		{
			Session session = null;
			Transaction tx = null;
			try
			{
				session = CUFHibernateUtil.getSession();
				if(session != null && session.isOpen())
				{
					//Uzyskaj transakcję
					  tx = session.beginTransaction();
					//zaktualizuj konfigurację
					  session.update(oneConf);
					  tx.commit();
				}else
				{
					//Sesja jest nullem lub jest zamknięta
				    throw new HibernateException("Sesja jest null lub zamknieta!");
				}
			}catch(HibernateException e)
			{
				throw e;
			}catch(Exception e)
			{
				throw e;
			}finally
			{
				try {
					CUFHibernateUtil.closeSession();
					if (session != null && session.isOpen())
						session.close();
				} catch (HibernateException he) {
					throw he;
				}
			}
		}
		
		public static void delete(ExternalDBConf oneConf) throws HibernateException, Exception
		{
			Session session = null;
			Transaction transaction = null;
			
			try
			{

				session = CUFHibernateUtil.getSession();
				if(session != null && session.isOpen())
				{
					//Get a transaction.
					transaction = session.beginTransaction();
					//Delete configuration
					session.delete(oneConf);
					//Commit transaction.
					transaction.commit();
				}else
				{
					//Sesja jest nullem lub jest zamknięta
				    throw new HibernateException("Sesja jest null lub zamknieta!");
				}
			}catch(HibernateException e)
			{
				throw e;
			}catch(Exception e)
			{
				throw e;
			}finally
			{
				try {
					CUFHibernateUtil.closeSession();
					if (session != null && session.isOpen())
						session.close();
				} catch (HibernateException he) {
					throw he;
				}
			}
		}
		
		/**
		 * Unlike the other methods this one is not static, so callers need an
		 * ExternalDBConfManager instance. An empty list makes the loop do nothing. Each delete
		 * commits on its own, so if the third of five deletes throws, the first two stay deleted
		 * and the rest remain.
		 */
		public void deleteAll() throws HibernateException, Exception 
		{
			List<ExternalDBConf> AllConfList = ExternalDBConfManager.getAll();
			
			try 
			{
				for (ExternalDBConf oneConf : AllConfList)
				{
					ExternalDBConfManager.delete(oneConf);
				}
			}
			catch(HibernateException he)
			{
				throw he;
			}
			catch(Exception e)
			{	
				throw e;
			}
		}
		
		public static List<ExternalDBConf> getAll() throws HibernateException, Exception
		{
			List<ExternalDBConf> result = null;
			Session session = null;
			Transaction transaction = null;
			
			try
			{
				session = CUFHibernateUtil.getSession();
				if(session != null && session.isOpen())
				{
					//Get a transaction.
					transaction = session.beginTransaction();
					//Pobierz wszystkie konfiguracje
					result = session.createCriteria(ExternalDBConf.class).list();
					
					//Commit transaction.
					transaction.commit();
				}else
				{
					//Sesja jest nullem lub jest zamknięta
				    throw new HibernateException("Sesja jest null lub zamknieta!");
				}
			}catch(HibernateException e)
			{
				throw e;
			}catch(Exception e)
			{
				throw e;
			}finally
			{
				try {
					CUFHibernateUtil.closeSession();
					if (session != null && session.isOpen())
						session.close();
				} catch (HibernateException he) {
					throw he;
				}
			}
			
			return result;
		}
		
		// Verify if information about this external db already exists in DB
		public static long checkExistence(String sName, String sUrl, String sDriver, String sLogin, String sPassword) 
		throws HibernateException, Exception 
		{
			ExternalDBConf conf = null;
			
			Session session = null;
			Transaction tx = null;
			// -1 is returned when no stored configuration matches all five values.
			long result = -1;

			try {
				session = CUFHibernateUtil.getSession();
				if (session != null && session.isOpen()) {
					// Uzyskaj transakcję
					tx = session.beginTransaction();
					// Pobierz konfigurację
					conf = (ExternalDBConf) session
							.createQuery(
									"from ExternalDBConf where externalDBConfName=:sName and url=:sUrl and driver=:sDriver and login=:sLogin and password=:sPassword")
							.setParameter("sName", sName).setParameter("sUrl",
									sUrl).setParameter("sDriver", sDriver)
							.setParameter("sLogin", sLogin).setParameter(
									"sPassword", sPassword).uniqueResult();
					tx.commit();
					// For example, a matching row with id 7 makes the method return 7; with no
					// match, result stays at -1.
					if (conf != null)
						result = conf.getId();
				} else {
					// Sesja jest nullem lub jest zamknięta
					throw new HibernateException("Sesja jest null lub zamknieta!");
				}
			} catch (HibernateException e) {
				throw e;
			} catch (Exception e) {
				throw e;
			} finally {
				try {
					CUFHibernateUtil.closeSession();
					if (session != null && session.isOpen())
						session.close();
				} catch (HibernateException he) {
					throw he;
				}
			}
			return result;
		}
		
		public static List<ExternalDBConf> getExternalDBConfForName(String name) throws HibernateException, Exception
		{
			List<ExternalDBConf> result = null;
			Session session = null;
			Transaction tx = null;
			try
			{
				session = CUFHibernateUtil.getSession();
				if(session != null && session.isOpen())
				{
					//Uzyskaj transakcję
					  tx = session.beginTransaction();
					//Pobierz konfiguracje o podanej nazwie
					  result = session.createQuery("from ExternalDBConf where externaldbconfname=:ident order by url").setParameter("ident", name).list();
					  tx.commit();
				}else
				{
					//Sesja jest nullem lub jest zamknięta
				    throw new HibernateException("Sesja jest null lub zamknieta!");
				}
			}catch(HibernateException e)
			{
				throw e;
			}catch(Exception e)
			{
				throw e;
			}finally
			{
				try {
					CUFHibernateUtil.closeSession();
					if (session != null && session.isOpen())
						session.close();
				} catch (HibernateException he) {
					throw he;
				}
			}
			return result;
		}
}
