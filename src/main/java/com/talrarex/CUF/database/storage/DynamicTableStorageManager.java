/*
 * Stores and queries DynamicTableStorage entities through Hibernate. Each entity carries a storage
 * name, a username, a tab title, a row number, a column id and a default-storage flag, so one
 * named storage for a user and tab spans many entities. Every method that touches the database
 * gets a session from CUFHibernateUtil, rejects a null or closed session, runs its work in a
 * transaction and commits. In finally it calls CUFHibernateUtil.closeSession and then closes the
 * local session if it is still open. exists and deleteAll do not open sessions themselves; they
 * build on getDynamicTableStorageByNameAndUser, getAll and delete.
 */
package com.talrarex.CUF.database.storage;

import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.CUF.util.extension.CUFHibernateUtil;

import java.util.Iterator;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Property;
import org.hibernate.criterion.Restrictions;

public class DynamicTableStorageManager {
	/**
	 * Inserts oneData in its own transaction. The method returns nothing, so the caller learns of
	 * success only because no exception is thrown. Any failure is rethrown unchanged after the
	 * cleanup in finally has run.
	 */
	public static void save(DynamicTableStorage oneData) throws HibernateException, Exception {		
		Session session = null;
		Transaction transaction = null;
		
		try
		{			
			session = CUFHibernateUtil.getSession();

			// Every method repeats this guard. beginTransaction needs an open session, so the
			// method fails early with a HibernateException, and that exception still passes
			// through the finally cleanup.
			if(session == null || session.isOpen() != true)
			{
				throw new HibernateException("Sesja jest null lub zamknieta!");				
			}			

			transaction = session.beginTransaction();			
			session.save(oneData);				
			transaction.commit();
		}
		catch(HibernateException he)
		{
			throw he;
		}
		catch(Exception e)
		{			
			throw e;
		}
		finally
		{
			try
			{
				// closeSession on the helper runs first. The local reference is then closed as
				// well, but only if it still reports being open, so the session is not closed a
				// second time.
				CUFHibernateUtil.closeSession();			
				if(session != null && session.isOpen() == true)
				{
					session.close();
				}
			}
			catch(HibernateException he)
			{
				throw he;
			}
		}
	}
	
	/**
	 * Follows the same flow as save but calls session.update. Under Hibernate's usual rules,
	 * oneData must carry the identifier of a row that already exists.
	 */
	public static void update(DynamicTableStorage oneData) throws HibernateException, Exception {		
		Session session = null;
		Transaction transaction = null;
		
		try
		{			
			session = CUFHibernateUtil.getSession();
			
			if(session == null || session.isOpen() != true)
			{
				throw new HibernateException("Sesja jest null lub zamknieta!");				
			}

			transaction = session.beginTransaction();			
			session.update(oneData);				
			transaction.commit();
		}
		catch(HibernateException he)
		{
			throw he;
		}
		catch(Exception e)
		{			
			throw e;
		}
		finally
		{
			try
			{
				CUFHibernateUtil.closeSession();			
				if(session != null && session.isOpen() == true)
				{
					session.close();
				}
			}
			catch(HibernateException he)
			{
				throw he;
			}
		}
	}
	
	/**
	 * Follows the same flow as save and update, removing the row identified by oneData in its own
	 * transaction.
	 */
	public static void delete(DynamicTableStorage oneData) throws HibernateException, Exception {
		Session session = null;
		Transaction transaction = null;
		
		try
		{					
			session = CUFHibernateUtil.getSession();
			
			if(session == null || session.isOpen() != true)
			{
				throw new HibernateException("Sesja jest null lub zamknieta!");				
			}			
			transaction = session.beginTransaction();			
			session.delete(oneData);				
			transaction.commit();
		}
		catch(HibernateException he)
		{
			throw he;
		}
		catch(Exception e)
		{			
			throw e;
		}
		finally
		{
			try
			{
				CUFHibernateUtil.closeSession();			
				if(session != null && session.isOpen() == true)
				{
					session.close();
				}
			}
			catch(HibernateException he)
			{
				throw he;
			}
		}
		
	}
	
	/**
	 * Loads the full list first, then deletes the entities one by one. Each delete runs in its own
	 * session and transaction. If one delete throws, the loop stops and the earlier deletes stay
	 * committed: with 5 entities and a failure on the third, two are gone and three remain.
	 */
	public void deleteAll() throws HibernateException, Exception {
		List<DynamicTableStorage> AllList = DynamicTableStorageManager.getAll();
		try
		{
			for (Iterator<DynamicTableStorage> iter = AllList.iterator(); iter.hasNext();) {
				DynamicTableStorage oneData = iter.next();		
				DynamicTableStorageManager.delete(oneData);			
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
	
	/**
	 * Returns every DynamicTableStorage entity, with no filter and no ordering. The list is read
	 * inside the transaction and returned after the session has been closed.
	 */
	public static List<DynamicTableStorage> getAll() throws HibernateException, Exception {		
		List<DynamicTableStorage> result = null;
		Session session = null;
		Transaction transaction = null;

		try 
		{
			session = CUFHibernateUtil.getSession();			
			
			if(session == null || session.isOpen() != true)
			{
				throw new HibernateException("Sesja jest null lub zamknieta!");				
			}							
			transaction = session.beginTransaction();
			result = session.createCriteria(DynamicTableStorage.class).list();
			transaction.commit();
		}
		catch(HibernateException he)
		{
			throw he;
		}
		catch(Exception e)
		{			
			throw e;
		}
		finally
		{	
			try
			{
				CUFHibernateUtil.closeSession();			
				if(session != null && session.isOpen() == true)
				{
					session.close();
				}
			}
			catch(HibernateException he)
			{
				throw he;
			}
		}
		return result;
	}
	
	/**
	 * Returns the distinct storage names for one tab, sorted ascending. When limitByUser is false,
	 * the username argument is ignored and names from all users are included.
	 */
	public static List<String> getAllStoragesNames(boolean limitByUser, String username,String tabTitle) throws HibernateException, Exception 
	{
		List<String> storagesNames = null;
		Session session = null;
		Transaction transaction = null;
		
		try 
		{
			session = CUFHibernateUtil.getSession();
			
			if(session == null || session.isOpen() != true)
			{
				throw new HibernateException("Sesja jest null lub zamknieta!");				
			}
			
			transaction = session.beginTransaction();
			
			Criteria criteria = session.createCriteria(DynamicTableStorage.class);
							
			// The tab filter always applies. The username filter is added only when limitByUser is
			// true.
			criteria.add(Restrictions.eq("tabTitle", tabTitle));
			if(limitByUser)
			{
				criteria.add(Restrictions.eq("username", username));
			}
			
			// The projection makes list() return plain name strings instead of entities. For
			// example, if storage A has 6 entities and storage B has 2, the result is [A, B].
			criteria.setProjection(Projections.distinct(Projections.property("storageName")))
			.addOrder(Property.forName("storageName").asc());
						
			storagesNames = criteria.list();
			
			transaction.commit();
		}
		catch(HibernateException he)
		{
			throw he;
		}
		catch(Exception e)
		{			
			throw e;
		}
		finally
		{	
			try
			{
				CUFHibernateUtil.closeSession();			
				if(session != null && session.isOpen() == true)
				{
					session.close();
				}
			}
			catch(HibernateException he)
			{
				throw he;
			}
		}
		return storagesNames;
	}
	
	/**
	 * Returns every entity of one storage for a user and tab, ordered by rowNumber ascending. An
	 * empty list means nothing matched; this method does not throw for that case.
	 */
	public static List<DynamicTableStorage> getDynamicTableStorageByNameAndUser(String storageName, String username, String tabTitle) throws HibernateException, Exception 
	{
		List<DynamicTableStorage> results = null;		
		Session session = null;
		Transaction transaction = null;
	
		try 
		{
			session = CUFHibernateUtil.getSession();
			
			if(session == null || session.isOpen() != true)
			{
				throw new HibernateException("Sesja jest null lub zamknieta!");				
			}

			transaction = session.beginTransaction();
			
			Criteria criteria = session.createCriteria(DynamicTableStorage.class);
			
			criteria.add(Restrictions.eq("storageName", storageName));
			criteria.add(Restrictions.eq("username", username));
			criteria.add(Restrictions.eq("tabTitle", tabTitle));
			criteria.addOrder(Property.forName("rowNumber").asc());
			
			results = criteria.list();
			
			transaction.commit();
		}
		catch(HibernateException he)
		{
			// Only a HibernateException triggers the rollback. A non-null transaction implies the
			// session was obtained, and the open check keeps rollback from running on a closed
			// session. The nested catch rethrows whichever exception comes out: the original one,
			// or one raised by the rollback itself.
			try
			{
				if(transaction != null && session.isOpen() == true)
				{
					transaction.rollback();
				}
				throw he;
			}
			catch(HibernateException he1)
			{					
				throw he1;
			}			
		}
		finally
		{			
			try
			{
				CUFHibernateUtil.closeSession();			
				if(session != null && session.isOpen() == true)
				{
					session.close();
				}
			}
			catch(HibernateException he)
			{
				throw he;
			}
		}
		return results;
	}
	
	/**
	 * Narrows the previous query to a single rowNumber. The result holds every entity of that row,
	 * possibly several, and is empty if the row does not exist.
	 */
	public static List<DynamicTableStorage> getDynamicTableStorageRecord(String storageName, String username,String tabTitle, int row) throws HibernateException, Exception 
	{
		List<DynamicTableStorage> results = null;
		
		Session session = null;
		Transaction transaction = null;
	
		try 
		{
			session = CUFHibernateUtil.getSession();
			
			if(session == null || session.isOpen() != true)
			{
				throw new HibernateException("Sesja jest null lub zamknieta!");				
			}

			transaction = session.beginTransaction();
			
			Criteria criteria = session.createCriteria(DynamicTableStorage.class);
			
			criteria.add(Restrictions.eq("storageName", storageName));
			criteria.add(Restrictions.eq("username", username));
			criteria.add(Restrictions.eq("tabTitle", tabTitle));
			criteria.add(Restrictions.eq("rowNumber", row));
			
			results = criteria.list();
			
			transaction.commit();
		}
		catch(HibernateException he)
		{
			try
			{
				if(transaction != null && session.isOpen() == true)
				{
					transaction.rollback();
				}
				throw he;
			}
			catch(HibernateException he1)
			{					
				throw he1;
			}			
		}
		finally
		{			
			try
			{
				CUFHibernateUtil.closeSession();			
				if(session != null && session.isOpen() == true)
				{
					session.close();
				}
			}
			catch(HibernateException he)
			{
				throw he;
			}
		}
		
		return results;
	}
	
	/**
	 * True as soon as at least one entity exists for the given storage name, user and tab. The
	 * check loads the full ordered list to decide this.
	 */
	public static boolean exists(String storageName, String username,String tabTitle) throws HibernateException, Exception {		
		boolean bExists = false;
		List<DynamicTableStorage> results = getDynamicTableStorageByNameAndUser(storageName,username, tabTitle);
		if(results != null && results.size() > 0)
		{
			bExists = true;
		}
		return bExists;
	}
	
	/**
	 * Counts the rows of a storage rather than its entities, by counting distinct rowNumber
	 * values.
	 */
	public static int getDynamicTableStorageNoOfRecords(String storageName,String username, String tabTitle) throws CUFException,HibernateException, Exception 
	{	
		int noOfRecords = 0;
		List<Integer> rowCounts = null;
		Session session = null;
		Transaction transaction = null;
		
		try 
		{
			session = CUFHibernateUtil.getSession();
			
			if(session == null || session.isOpen() != true)
			{
				throw new HibernateException("Sesja jest null lub zamknieta!");				
			}
			
			transaction = session.beginTransaction();
			Criteria criteria = session.createCriteria(DynamicTableStorage.class);
			
			criteria.add(Restrictions.eq("storageName", storageName));
			criteria.add(Restrictions.eq("username",username));
			criteria.add(Restrictions.eq("tabTitle",tabTitle));
			// For example, entities with rowNumber 1, 1, 2, 2, 3 project to {1, 2, 3}, so
			// noOfRecords is 3.
			criteria.setProjection(Projections.distinct(Projections.property("rowNumber")));			
			rowCounts = criteria.list();
			transaction.commit();
			
			// An empty result is reported as a CUFException that names the storage, not as zero.
			// That exception is thrown after the commit, passes through the generic catch
			// unchanged, and the caller receives no count.
			if(rowCounts == null || rowCounts.size() == 0)
			{
				throw new CUFException("Zestaw danych o nazwie " + storageName + " nie istnieje.");
			}
			noOfRecords = rowCounts.size();			
		}
		catch(HibernateException he)
		{
			throw he;
		}
		catch(Exception e)
		{			
			throw e;
		}
		finally
		{	
			try
			{
				CUFHibernateUtil.closeSession();			
				if(session != null && session.isOpen() == true)
				{
					session.close();
				}
			}
			catch(HibernateException he)
			{
				throw he;
			}
		}
		
		return noOfRecords;
	}
	
	/**
	 * Returns the distinct usernames that own entities under the given storage name and tab,
	 * sorted ascending. It throws a CUFException when there are none.
	 */
	public static List<String> getDynamicTableStorageOwners(String storageName,String tabTitle) throws CUFException, HibernateException, Exception 
	{
		List<String> owners = null;
		
		Session session = null;
		Transaction transaction = null;
		
		try 
		{
			session = CUFHibernateUtil.getSession();
			
			if(session == null || session.isOpen() != true)
			{
				throw new HibernateException("Sesja jest null lub zamknieta!");				
			}
			
			transaction = session.beginTransaction();
			Criteria criteria = session.createCriteria(DynamicTableStorage.class);
			
			criteria.add(Restrictions.eq("storageName", storageName));
			criteria.add(Restrictions.eq("tabTitle",tabTitle));
			criteria.setProjection(Projections.distinct(Projections.property("username")))
			.addOrder(Property.forName("username").asc());
			
			owners = criteria.list();
			
			transaction.commit();
			
			if(owners == null || owners.size() == 0)
			{
				throw new CUFException("Zestaw danych o nazwie " + storageName + " nie istnieje.");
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
		finally
		{	
			try
			{
				CUFHibernateUtil.closeSession();			
				if(session != null && session.isOpen() == true)
				{
					session.close();
				}
			}
			catch(HibernateException he)
			{
				throw he;
			}
		}
		
		return owners;
	}
	
	/**
	 * Returns every entity of this user and tab whose defaultStorage flag matches. If several
	 * storages are flagged, the entities of all of them are mixed in one unordered list.
	 */
	public static List<DynamicTableStorage> getDefaultDynamicTableStorageForUser(String username,String tabTitle) throws CUFException, HibernateException, Exception 
	{
		List<DynamicTableStorage> defaultStorage = null;
		
		Session session = null;
		Transaction transaction = null;
		
		try 
		{
			session = CUFHibernateUtil.getSession();
			
			if(session == null || session.isOpen() != true)
			{
				throw new HibernateException("Sesja jest null lub zamknieta!");				
			}
			
			transaction = session.beginTransaction();
			Criteria criteria = session.createCriteria(DynamicTableStorage.class);
			
			criteria.add(Restrictions.eq("username",username));
			criteria.add(Restrictions.eq("tabTitle", tabTitle));
			// The match is exact against the strings "true" and "TRUE" only. A value such as
			// "True" would not match.
			criteria.add(Restrictions.or(
			     Restrictions.eq("defaultStorage", "true"),
			     Restrictions.eq("defaultStorage", "TRUE")
			));
			defaultStorage = criteria.list();
				
			transaction.commit();
		}
		catch(HibernateException he)
		{
			throw he;
		}
		catch(Exception e)
		{			
			throw e;
		}
		finally
		{	
			try
			{
				CUFHibernateUtil.closeSession();			
				if(session != null && session.isOpen() == true)
				{
					session.close();
				}
			}
			catch(HibernateException he)
			{
				throw he;
			}
		}
		
		return defaultStorage;
	}
	
	/**
	 * Returns the name of the user's default storage for the tab, or the empty string when none is
	 * flagged.
	 */
	public static String getDefaultDynamicTableStorageNameForUser(String username,String tabTitle) throws CUFException, HibernateException, Exception 
	{
		String defaultStorageName = "";
		
		Session session = null;
		Transaction transaction = null;
		
		try 
		{
			session = CUFHibernateUtil.getSession();
			
			if(session == null || session.isOpen() != true)
			{
				throw new HibernateException("Sesja jest null lub zamknieta!");				
			}
			
			transaction = session.beginTransaction();
			Criteria criteria = session.createCriteria(DynamicTableStorage.class);
			
			criteria.add(Restrictions.eq("username",username));
			criteria.add(Restrictions.eq("tabTitle",tabTitle));
			criteria.add(Restrictions.or(
			     Restrictions.eq("defaultStorage", "true"),
			     Restrictions.eq("defaultStorage", "TRUE")
			));
			criteria.setProjection(Projections.distinct(Projections.property("storageName")));
			List<String> result = criteria.list();
			// When more than one distinct name matches, the first element of the list is used. The
			// query sets no ordering.
			if(result != null && result.size() > 0)
			{
				defaultStorageName = result.get(0);
			}			
			transaction.commit();
		}
		catch(HibernateException he)
		{
			throw he;
		}
		catch(Exception e)
		{			
			throw e;
		}
		finally
		{	
			try
			{
				CUFHibernateUtil.closeSession();			
				if(session != null && session.isOpen() == true)
				{
					session.close();
				}
			}
			catch(HibernateException he)
			{
				throw he;
			}
		}
		
		return defaultStorageName;
	}
	
	/**
	 * Returns the distinct column ids used by one storage, in no set order. Unlike the record
	 * count, an empty result is returned as it is rather than raised as an exception.
	 */
	public static List<String> getDynamicTableStorageColumnIds(String storageName, String username,String tabTitle) throws HibernateException, Exception {
		List<String> columnIds = null;
		Session session = null;
		Transaction transaction = null;		
				
		try
		{
			session = CUFHibernateUtil.getSession();			
			if(session == null || session.isOpen() != true)
			{
				throw new HibernateException("Sesja jest null lub zamknieta!");
			}
			
			transaction = session.beginTransaction();
			
			Criteria criteria = session.createCriteria(DynamicTableStorage.class);
			
			criteria.add(Restrictions.eq("storageName", storageName));
			criteria.add(Restrictions.eq("username", username));
			criteria.add(Restrictions.eq("tabTitle",tabTitle));
			criteria.setProjection(Projections.distinct(Projections.property("columnId")));
			
			columnIds = criteria.list();			
			transaction.commit();
		}
		catch(HibernateException he)
		{
			throw he;
		}
		catch(Exception e)
		{			
			throw e;
		}
		finally
		{			
			try
			{
				CUFHibernateUtil.closeSession();			
				if(session != null && session.isOpen() == true)
				{
					session.close();
				}
			}
			catch(HibernateException he)
			{
				throw he;
			}
		}
		return columnIds;
	}
	
}
