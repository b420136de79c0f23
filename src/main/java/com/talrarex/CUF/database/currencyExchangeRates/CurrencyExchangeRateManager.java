/*
 * Reads and writes currency exchange rate records through Hibernate. It can find the earliest or
 * latest stored rate date, delete rates older than a date, and look up the newest rate for a
 * currency code on or before a date. It also saves only those rates whose code and date pair is
 * not yet stored, and lists the distinct currencies in a named table. Each public method except
 * validate takes a session from CUFHibernateUtil, throws if it is null or closed, does its work
 * inside transactions, rethrows any exception, and closes the session in finally. save depends on
 * validate, which queries through the session factory's current session instead of the session
 * save opened.
 */
package com.talrarex.CUF.database.currencyExchangeRates;

import com.talrarex.CUF.util.extension.CUFHibernateUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Property;
import org.hibernate.criterion.Restrictions;

/**
* Klasa CurrencyExchangeRateManager obsługuje kursy walut w bazie danych
*
*/
public class CurrencyExchangeRateManager
{

	// Obsługa logowania
	private static Logger log = Logger.getLogger(CurrencyExchangeRateManager.class);
	
	/**
	 * Returns the latest stored rate date when last is true and the earliest otherwise, using a
	 * max or min projection over the date property; with no rows the aggregate yields a single
	 * null, so the method returns null.
	 */
	public static Date getExtremeCurrencyDate(boolean last) throws Exception
	{
		Session session = null;
		Transaction transaction = null;
		Date date = null;

		try
		{
			session = CUFHibernateUtil.getSession();
			// The second test only runs for a non-null session, so this throws both for a missing
			// session and for one that is already closed, before any query is sent.
			if(session == null || ( session != null && ! session.isOpen()))
			{
				throw new HibernateException("Sesja jest null lub zamknieta!");
			}

			transaction = session.beginTransaction();
			
			if(last == true)
				date = (Date) session.createCriteria(CurrencyExchangeRate.class).setProjection(Projections.max("date")).uniqueResult();
			else
				date = (Date) session.createCriteria(CurrencyExchangeRate.class).setProjection(Projections.min("date")).uniqueResult();
			
			transaction.commit();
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
				// closeSession runs first, and the explicit close afterwards only acts if the
				// session is still open.
				CUFHibernateUtil.closeSession();
				if(session != null && session.isOpen())
					session.close();
			} 
			catch (HibernateException he)
			{
				throw he;
			}

		}
		
		return date;
	}
	
	
	
	/**
	 * Deletes every rate whose date is strictly before d, so a rate dated exactly d is kept;
	 * matching rows are loaded into memory and deleted one at a time, with a single commit at the
	 * end.
	 */
	public static void clearRatesBeforeDate(Date d) throws Exception
	{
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
			
			List <CurrencyExchangeRate> list = session.createCriteria(CurrencyExchangeRate.class)
					   .add( Restrictions.lt("date", d))
					   .list();
			
			for(CurrencyExchangeRate cer : list)
				session.delete(cer);
			
			transaction.commit();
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
	 * Returns the rate for code whose date is the latest one not after endDate, or null when code
	 * has no rate on or before endDate.
	 */
	public static CurrencyExchangeRate getCurrencyRate(Date startDate, Date endDate, String code) throws Exception
	{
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
			
			// kurs z najpozniejsza data nie pozniejsza niz endDate dla danego kodu
			DetachedCriteria maxDate = DetachedCriteria.forClass(CurrencyExchangeRate.class);
			maxDate.setProjection(Property.forName("date").max());
			maxDate.add( Restrictions.le("date", endDate));
            maxDate.add(Restrictions.eq("code", code));
            Date latestDate = (Date) maxDate.getExecutableCriteria(session).uniqueResult();
            Criteria crit = session.createCriteria(CurrencyExchangeRate.class);
            crit.add( Restrictions.le("date", endDate));
            crit.add(Restrictions.eq("code", code));
            // The subquery picks the greatest date for this code up to endDate, and the outer
            // criteria keeps only rows with exactly that date; for example, with rates on the 1st,
            // 5th and 9th and endDate the 7th, the subquery gives the 5th and that row is
            // returned.
            crit.add(Property.forName("date").eq(maxDate));        
        
            // uniqueResult throws if more than one row has this code and the chosen date.
            CurrencyExchangeRate cer = (CurrencyExchangeRate) crit.uniqueResult();
			
			transaction.commit();
		
            
			return cer;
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
	* Funkcja validate sprawdza czy w bazie danych istnieje już rekord o takich samych danych.
	* Parametry: CurrencyExchangeRate - obiekt, chcemy sprawdzic czy istnieje w bazie
	*/
	public static boolean validate(CurrencyExchangeRate cer)throws Exception {
	 // Returns true when no stored rate has the same code and date, meaning cer may be saved, and
	 // false when one already exists; getCurrentSession binds the session to the current context
	 // instead of opening a new one.
	 Session hs = null;
	    Transaction tx = null;
	    try {
	    hs = CUFHibernateUtil.getSessionFactory().getCurrentSession();
	    
	    tx = hs.beginTransaction();
	    Criteria crit = hs.createCriteria(CurrencyExchangeRate.class);
	    crit.add(Restrictions.eq("code", cer.getCode()));
	    crit.add(Restrictions.eq("date", cer.getDate()));

	    // uniqueResult throws if two stored rows already share this code and date.
	    CurrencyExchangeRate existingCer = (CurrencyExchangeRate) crit.uniqueResult();

	    tx.commit();

	    if(existingCer==null){
	       return true;
	    } else {
	       return false;
	    }
	   } catch (Exception e) {
		   // On any failure the error is logged and a still-active transaction is rolled back
		   // before the exception is rethrown.
		   log.error(e, e);
	       if(tx != null && tx.isActive())
	       {
	          tx.rollback();
	       }
	       throw e;
	       
	   }
	}

	
	
	/**
	 * Metoda zapisuje do bazy danych te obiekty CurrencyExchangeRate, których jeszcze w niej nie ma.
	 * Parametry: lista elementow CurrencyExchangeRate - który ma zostac zapisany do bazy danych.
	 * */
	public static void save(List<CurrencyExchangeRate> list) throws Exception
	{
		Session session = null;
		Transaction transaction = null;

		try
		{
			session = CUFHibernateUtil.getSession();
			if(session == null || ( session != null && ! session.isOpen()))
			{
				throw new HibernateException("Sesja jest null lub zamknieta!");
			}
			
			// Each new rate is saved and committed in its own transaction, so rates committed
			// before a later failure stay stored; duplicates are only logged and skipped.
			for(CurrencyExchangeRate cer : list){
				if(validate(cer)==true){
					log.debug("code: "+cer.getCode());
					log.debug("data: "+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SS").format(cer.getDate()));
					transaction = session.beginTransaction();
					 session.save(cer);	                    
					    transaction.commit();
		
				}
				else {
					log.debug("Obiekt o kodzie: "+cer.getCode()+ "i dacie: " +new SimpleDateFormat("yyyy-MM-dd HH:mm").format(cer.getDate()) +" już istnieje");
				}
			}
		} 
		catch (HibernateException e)
		{
			// Only the transaction active at the failure is rolled back; earlier per-rate commits
			// are not undone.
			if(transaction != null && transaction.isActive())
			{
				transaction.rollback();
			}
			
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
	 * Metoda zwraca listę walut
	 * z podanej tabeli
	 * 
	 * */
	@SuppressWarnings("unchecked")
	public static List<String> getCurrencySet(String tableName) throws Exception
	{
		Session session = null;
		Transaction transaction = null;
		List<String> list  = new ArrayList();

		try
		{
			session = CUFHibernateUtil.getSession();
			if(session == null || ( session != null && ! session.isOpen()))
			{
				throw new HibernateException("Sesja jest null lub zamknieta!");
			}  	
			
			// nazwa tabeli wklejana do SQL - dopuszczamy tylko identyfikatory
			if(tableName == null || !tableName.matches("[A-Za-z_][A-Za-z0-9_.]*"))
			{
				// For example "rates" and "schema.rates" match the pattern, while a name
				// containing a space, quote or semicolon fails and no query is run.
				throw new HibernateException("Niepoprawna nazwa tabeli!");
			}
			  
			transaction = session.beginTransaction();
			// The native query returns the distinct values of the currency column, and the
			// unchecked assignment assumes those values are strings.
			list = session.createSQLQuery("select distinct currency from " + tableName).list();
			transaction.commit();
			
			return list;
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
				if(session != null && session.isOpen())
					session.close();
			} 
			catch (HibernateException he)
			{
				throw he;
			}

		}
	}
	
	
}
