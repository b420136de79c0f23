/*
 * Persists and queries OpenedFile records through Hibernate. Each static method gets the current
 * session from HibernateUtil, does its work inside one transaction, commits, and closes the
 * session in a finally block. deleteAll chains getAll with one delete per record, so every row
 * gets its own session and transaction. The three-argument delete neither begins nor commits a
 * transaction, so it runs inside the session and transaction of a caller such as
 * deleteOpenedFileWhenClose. Lookups either match on fileId, username and sessionId together or
 * order a user's rows by dateOfOpen.
 */
package com.talrarex.database.files;

import com.talrarex.database.hibernate.HibernateUtil;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Property;
import org.hibernate.criterion.Restrictions;

public class OpenedFilesManager {

  public static void save( OpenedFile oneOpenedFile )throws HibernateException, Exception
  {
    Session session = null;
    Transaction transaction = null;
    try
    {
      session = HibernateUtil.getSession();
      // A null or closed session is turned into a HibernateException with a fixed message, so
      // callers see one exception type when no usable session is available.
      if( session != null && session.isOpen() )
      {
        transaction = session.beginTransaction();
        session.save(oneOpenedFile);
        transaction.commit();
      }
      else
        throw new HibernateException("Sesja jest null lub zamknieta!");
    }
    catch( HibernateException he)
    {
      throw (he);
    }
    catch( Exception ex)
    {
      throw (ex);
    }
    finally
    {
      try
      {
        // Checking isOpen avoids closing a session that is already closed when the finally block
        // runs; a HibernateException thrown by close here replaces any exception already leaving
        // the try block.
        if( session != null && session.isOpen() )
          session.close();
      }
      catch( HibernateException he)
      {
        throw (he);
      }
    }
  }

  public static void update( OpenedFile oneOpenedFile )throws HibernateException, Exception
  {
    Session session = null;
    Transaction transaction = null;
    try
    {
      session = HibernateUtil.getSession();
      if( session != null && session.isOpen() )
      {
        transaction = session.beginTransaction();
        session.update(oneOpenedFile);
        transaction.commit();
      }
      else
        throw new HibernateException("Sesja jest null lub zamknieta!");
    }
    catch( HibernateException he)
    {
      throw (he);
    }
    catch( Exception ex)
    {
      throw (ex);
    }
    finally
    {
      try
      {
        if( session != null && session.isOpen() )
          session.close();
      }
      catch( HibernateException he)
      {
        throw (he);
      }
    }
  }

  public static void delete( OpenedFile oneOpenedFile )throws HibernateException, Exception
  {
    Session session = null;
    Transaction transaction = null;
    try
    {
      session = HibernateUtil.getSession();
      if( session != null && session.isOpen() )
      {
        transaction = session.beginTransaction();
        session.delete(oneOpenedFile);
        transaction.commit();
      }
      else
        throw new HibernateException("Sesja jest null lub zamknieta!");
    }
    catch( HibernateException he)
    {
      throw (he);
    }
    catch( Exception ex)
    {
      throw (ex);
    }
    finally
    {
      try
      {
        if( session != null && session.isOpen() )
          session.close();
      }
      catch( HibernateException he)
      {
        throw (he);
      }
    }
  }

  /**
   * Deletes within a session the caller owns; the transaction argument is not used here, so
   * committing or rolling back is left to the caller.
   */
  public static void delete( Session session, Transaction transaction, OpenedFile oneOpenedFile )throws HibernateException, Exception
  {
    try
    {
      session.delete(oneOpenedFile);
    }
    catch( HibernateException he)
    {
      throw (he);
    }
    catch( Exception ex)
    {
      throw (ex);
    }
  }

  public void deleteAll()throws HibernateException, Exception
  {
    // getAll runs and commits in its own session before the loop, and each delete below opens
    // another, so a failure partway leaves the earlier deletions committed.
    List<OpenedFile> AllList = getAll();
    try
    {
      for( OpenedFile oneOpenedFile : AllList )
        delete( oneOpenedFile );
    }
    catch( HibernateException he )
    {
      throw (he);
    }
    catch( Exception ex)
    {
      throw (ex);
    }
  }

  @SuppressWarnings("unchecked")
  public static List<OpenedFile> getAll()throws HibernateException, Exception
  {
    List<OpenedFile> result = null;
    Session session = null;
    Transaction transaction = null;

    try
    {
      session = HibernateUtil.getSession();
      if( session != null && session.isOpen() )
      {
        transaction = session.beginTransaction();
        // A criteria with no restrictions returns every OpenedFile row; an empty table gives an
        // empty list.
        result = (List<OpenedFile>) session.createCriteria(OpenedFile.class).list();
        transaction.commit();
      }
      else
        throw new HibernateException("Sesja jest null lub zamknieta!");
    }
    catch( HibernateException he )
    {
      throw (he);
    }
    catch( Exception ex)
    {
      throw (ex);
    }
    finally
    {
      try
      {
        if( session != null && session.isOpen() )
          session.close();
      }
      catch( HibernateException he)
      {
        throw (he);
      }
    }
    return result;
  }

public static OpenedFile isOpen(Long fileId, String username, String sessionId) throws Exception
  {
    OpenedFile openedFile = null;
    Session session = null;
    Transaction transaction = null;
    try
    {
      session = HibernateUtil.getSession();
      if( session != null && session.isOpen() )
      {
        transaction = session.beginTransaction();

        // uniqueResult gives null when no row matches all three values, and throws
        // NonUniqueResultException, a HibernateException, when more than one does, which the catch
        // below rolls back.
        openedFile = (OpenedFile) session.createQuery("from OpenedFile where fileId=:fileId and username=:username and sessionId=:sessionId")
                                       .setParameter("fileId", fileId)
                                       .setParameter("username", username)
                                       .setParameter("sessionId", sessionId)
                                       .uniqueResult();

        transaction.commit();
      }
      else
        throw new HibernateException("Sesja jest null lub zamknieta!");
    }
    catch( HibernateException he)
    {
      // Rollback is attempted only when a transaction was begun and the session is still open; the
      // exception is then rethrown unchanged.
      if( transaction != null && session != null)
        if( session.isOpen() )
          transaction.rollback();
      throw (he);
    }
    catch( Exception ex)
    {
      throw (ex);
    }
    finally
    {
      try
      {
        if( session != null && session.isOpen() )
          session.close();
      }
      catch( HibernateException he)
      {
        throw (he);
      }
    }
    return openedFile;
  }

  @SuppressWarnings("unchecked")
  public static OpenedFile getLastOpenedFileForUser(String username) throws Exception
  {
    OpenedFile openedFile = null;
    Session session = null;
    Transaction transaction = null;
    try
    {
      session = HibernateUtil.getSession();
      if( session != null && session.isOpen() )
      {
        transaction = session.beginTransaction();

        Criteria criteria = session.createCriteria(OpenedFile.class);

        criteria.add(Restrictions.eq("username", username));

        // Sorting by dateOfOpen descending puts the most recent opening first, so element 0 is the
        // user's latest record.
        criteria.addOrder(Property.forName("dateOfOpen").desc());

        // When the user has no records the list is empty and get(0) throws
        // IndexOutOfBoundsException, which leaves through the generic Exception branch.
        openedFile = (OpenedFile) criteria.list().get(0);

        transaction.commit();
      }
      else
        throw new HibernateException("Sesja jest null lub zamknieta!");
    }
    catch( HibernateException he)
    {
      if( transaction != null && session != null)
        if( session.isOpen() )
          transaction.rollback();
      throw (he);
    }
    catch( Exception ex)
    {
      throw (ex);
    }
    finally
    {
      try
      {
        if( session != null && session.isOpen() )
          session.close();
      }
      catch( HibernateException he)
      {
        throw (he);
      }
    }
    return openedFile;
  }

  @SuppressWarnings("unchecked")
  public static void deleteOpenedFileWhenClose(Long fileId, String username, String sessionId) throws Exception
  {
    List<OpenedFile> files = null;
    OpenedFile openedFile = null;
    Session session = null;
    Transaction transaction = null;
    try
    {
      session = HibernateUtil.getSession();
      if( session != null && session.isOpen() )
      {
        transaction = session.beginTransaction();

        Criteria criteria = session.createCriteria(OpenedFile.class);

        criteria.add(Restrictions.eq("username", username));
        criteria.add(Restrictions.eq("fileId", fileId));
        criteria.add(Restrictions.eq("sessionId", sessionId));

        // Several rows may match the three values; only the first one in the list is deleted.
        files = criteria.list();

        if( files != null && files.size() > 0 )
        {
          openedFile = files.get(0);
          if( openedFile != null )
          {
            OpenedFilesManager.delete(session, transaction, openedFile);
          }
        }

        // The commit runs whether or not a matching row was found, so closing a file that has no
        // record raises no error.
        transaction.commit();
      }
      else
        throw new HibernateException("Sesja jest null lub zamknieta!");
    }
    catch( HibernateException he)
    {
      if( transaction != null && session != null)
        if( session.isOpen() )
          transaction.rollback();
      throw (he);
    }
    catch( Exception ex)
    {
      throw (ex);
    }
    finally
    {
      try
      {
        if( session != null && session.isOpen() )
          session.close();
      }
      catch( HibernateException he)
      {
        throw (he);
      }
    }
  }

}
