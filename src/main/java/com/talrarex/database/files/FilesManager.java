/*
 * Provides Hibernate access to Files records. Each public method except GetFile(Long, Session) and
 * FormatDateString gets a session from HibernateUtil, begins a transaction, does its work, flushes
 * and commits. On an exception it logs, rolls back, and returns null, -1 or nothing instead of
 * throwing. GetFileList loads files by a comma-separated id list with optional date bounds, and it
 * uses FormatDateString to put date text into the slash form that Date.parse reads.
 */
package com.talrarex.database.files;

import com.talrarex.database.hibernate.HibernateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

@Deprecated
public class FilesManager
{
    public static Logger log = Logger.getLogger(FilesManager.class);
    
    public FilesManager()
    { 
    }
    
    /**
     * Wraps the session overload in its own transaction. A missing row and a failure both return
     * null, but only a missing row is logged at debug level.
     */
    public Files GetFile(Long id)
    {
        log.trace("******************** GetFile( Long id ) ********************");
        Session session = null;
        Transaction tx = null;
        
        try
        {
            session = HibernateUtil.getSession();
            tx = session.beginTransaction();
            
            Files theFile = GetFile(id,session);
            
            session.flush();
            tx.commit();
            
            if(theFile == null)
                log.debug("Nie ma pliku o identyfikatorze: " + id);
            
            return theFile;
        }
        catch (Exception e)
        {
            log.error(e.getMessage(),e);
            try
            {
                if(tx != null) tx.rollback();
            }
            catch(HibernateException he)
            {
                log.error(he.getMessage(),he);
            }
            return null;
        }
    }
    
    /**
     * Runs in the caller's session and transaction and commits nothing. session.get returns null
     * when no row has that id.
     */
    public Files GetFile(Long id, Session session)
    {
        Files theFile = (Files)session.get(Files.class, id);
        
        return theFile;
    }
    
    /**
     * Replaces every backslash, hyphen and dot with a slash, so text shaped like yyyy-MM-dd
     * becomes yyyy/MM/dd before Date.parse reads it.
     */
    public static String FormatDateString(String sDate)
    {
        sDate = sDate.replaceAll("[\\\\]","/");
        sDate = sDate.replaceAll("[-]","/");
        sDate = sDate.replaceAll("[.]","/");
        
        return sDate;
    }
    
    /**
     * Returns null when sFileIds is null or empty, because no query runs but the transaction is
     * still committed. It also returns null on any error, such as an id or date that cannot be
     * parsed.
     */
    public ArrayList GetFileList(String sFileIds, String sStartDate, String sEndDate)
    {
        log.trace("******************** GetFileList( String sFileIds, String sStartDate, String sEndDate ) ********************");
        Session session = null;
        Transaction tx = null;
        
        try
        {
            session = HibernateUtil.getSession();
            tx = session.beginTransaction();
            
            //wykonanie zapytania
            List<Files> files = null;
            String sQuerry = "";
            
            if(sFileIds != null && sFileIds.compareToIgnoreCase("")!=0)
            {
                // identyfikatory przekazywane jako parametr zapytania
                List<Long> fileIds = new ArrayList<Long>();
                for(String sFileId : sFileIds.split(","))
                {
                    // Each entry is trimmed before parsing, so " 3, 7" gives ids 3 and 7. A
                    // non-numeric entry throws, and the catch below turns that into a null result.
                    fileIds.add(Long.valueOf(sFileId.trim()));
                }
                sQuerry = "select f from Files as f where id in (:fileIds)";
                Date startDt = null;
                Date endDt = null;
                
                if(sStartDate.compareTo("")!=0)
                {
                    sStartDate = FormatDateString(sStartDate);
                    long time = Date.parse(sStartDate);
                    startDt = new Date(time);
                    // Both date bounds are exclusive, because the query uses > and <. A file dated
                    // exactly on a bound is left out.
                    sQuerry = sQuerry + " and date > :startDate";
                }
                
                if(sEndDate.compareTo("")!=0)
                {
                    sEndDate = FormatDateString(sEndDate);
                    long time = Date.parse(sEndDate);
                    endDt = new Date(time);
                    sQuerry = sQuerry + " and date < :endDate";
                }
                
                log.debug("sQuerry:" + sQuerry);
                
                // The ids and the date bounds are bound as parameters.
                Query query = session.createQuery(sQuerry).setParameterList("fileIds", fileIds);
                if(startDt != null) query.setTimestamp("startDate", startDt);
                if(endDt != null) query.setTimestamp("endDate", endDt);
                files = query.list();
            }
            
            session.flush();
            tx.commit();
            
            return (ArrayList)files;
            
        }
        catch (Exception e)
        {
            log.error(e.getMessage(),e);
            try
            {
                if(tx != null) tx.rollback();
            }
            catch(HibernateException he)
            {
                log.error(he.getMessage(),he);
            }
            return null;
        }
    }
    
    /**
     * Updates the detached entity in its own transaction. It returns the entity's id on success
     * and -1 after any failure, and it logs only the exception message, without the stack trace.
     */
    public long changeFile(Files file)
    {
        log.trace("******************** changeFile( Files file ) ********************");
        
        Session session = null;
        Transaction tx = null;
        
        try
        {
            session = HibernateUtil.getSession();
            tx = session.beginTransaction();
            
            session.update(file);
            
            session.flush();
            tx.commit();
            
            return file.getId();
            
        }
        catch (Exception e)
        {
            log.error(e.getMessage());
            try
            {
                if(tx != null) tx.rollback();
            }
            catch(HibernateException he)
            {
                log.error(he.getMessage());
            }
        }
        return -1;
    }
    
    /**
     * Long.valueOf throws for a non-numeric id, and that error is only logged. Every Files row
     * with the id is loaded and deleted. No match deletes nothing, and the caller gets no sign of
     * either outcome.
     */
    public void deleteFileById(String id)
    {
        log.trace("******************** deleteFileById( String id ) ********************");
        
        Session session = null;
        Transaction tx = null;
        
        try
        {
            session = HibernateUtil.getSession();
            tx = session.beginTransaction();
            
            String sQuerry = "select f from Files as f where id = :id";
            
            List<Files> records = session.createQuery(sQuerry).setParameter("id", Long.valueOf(id)).list();
            Iterator it = records.iterator();
            
            while(it.hasNext())
            {
                Files file = (Files)it.next();
                session.delete(file);
            }
            session.flush();
            tx.commit();
        }
        
        catch (Exception e)
        {
            log.error(e.getMessage());
            try
            {
                if(tx != null) tx.rollback();
            }
            catch(HibernateException he)
            {
                log.error(he.getMessage());
            }
        }
    }
    
    /**
     * Deletes the given entity in its own transaction. Errors are logged as messages only, and the
     * method returns nothing, so callers cannot tell whether the delete succeeded.
     */
    public void deleteFile(Files file)
    {
        log.trace("******************** deleteFile( Files file ) ********************");
        
        Session session = null;
        Transaction tx = null;
        
        try
        {
            session = HibernateUtil.getSession();
            tx = session.beginTransaction();
            
            session.delete(file);
            
            session.flush();
            tx.commit();
        }
        
        catch (Exception e)
        {
            log.error(e.getMessage());
            try
            {
                if(tx != null) tx.rollback();
            }
            catch(HibernateException he)
            {
                log.error(he.getMessage());
            }
        }
    }
}
