/*
 * Keeps QueryDataChooser rows in the database through Hibernate, with insert, update and delete of
 * single objects, reads of all rows or rows with one name, and id lookups by exact column match.
 * Every database method follows the same steps: it takes a Session from CUFHibernateUtil, requires
 * that it is non-null and open, begins a transaction, does one operation and commits. Any
 * exception is rethrown to the caller. A finally block then calls CUFHibernateUtil.closeSession()
 * and closes the Session if it is still open. Because of this, objects returned by the read
 * methods are detached once the call ends.
 */
package com.talrarex.CUF.database.queryDataChooser;

import com.talrarex.CUF.util.extension.CUFHibernateUtil;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;

public class QueryDataChooserManager {
    
    /**
     * Inserts a new row in its own session and transaction; commit is reached only if session.save
     * returns without throwing.
     */
    public static void save(QueryDataChooser oneQuery) throws HibernateException, Exception{
        Session session = null;
        Transaction transaction = null;
        try {
            session = CUFHibernateUtil.getSession();
            // A null or closed session becomes a HibernateException, which the catch below
            // rethrows unchanged; the finally block still runs, with session possibly null.
            if(session != null && session.isOpen()){
                transaction = session.beginTransaction();
                session.save(oneQuery);
                transaction.commit();
            } else {
                throw new HibernateException("Sesja jest null lub zamknieta!");
            }
        } catch (HibernateException e){
            throw e;
        } catch (Exception e){
            throw e;
        } finally {
            try{
                // Runs whether the try returned or threw: the helper is told to close its session
                // first, and then the local reference is closed directly if it is still open.
                CUFHibernateUtil.closeSession();
                if((session!=null) && (session.isOpen())){
                    session.close();
                }
            } catch (HibernateException he){
                throw he;
            }
        }
    }
    
    /**
     * Writes the state of an object that already has a persistent identifier, for example one
     * returned earlier by getAll or getQueryDataChooserForName whose session has since been
     * closed.
     */
    public static void update(QueryDataChooser oneQuery) throws HibernateException, Exception{
        Session session = null;
        Transaction transaction = null;
        try {
            session = CUFHibernateUtil.getSession();
            if(session != null && session.isOpen()){
                transaction = session.beginTransaction();
                session.update(oneQuery);
                transaction.commit();
            } else {
                throw new HibernateException("Sesja jest null lub zamknieta!");
            }
        } catch (HibernateException e){
            throw e;
        } catch (Exception e){
            throw e;
        } finally {
            try{
                CUFHibernateUtil.closeSession();
                if((session!=null) && (session.isOpen())){
                    session.close();
                }
            } catch (HibernateException he){
                throw he;
            }
        }
    }
    
    /**
     * Removes the row matching the given object's identifier, in a separate session and
     * transaction like save.
     */
    public static void delete(QueryDataChooser oneQuery) throws HibernateException, Exception{
        Session session = null;
        Transaction transaction = null;
        try {
            session = CUFHibernateUtil.getSession();
            if(session != null && session.isOpen()){
                transaction = session.beginTransaction();
                session.delete(oneQuery);
                transaction.commit();
            } else {
                throw new HibernateException("Sesja jest null lub zamknieta!");
            }
        } catch (HibernateException e){
            throw e;
        } catch (Exception e){
            throw e;
        } finally {
            try{
                CUFHibernateUtil.closeSession();
                if((session!=null) && (session.isOpen())){
                    session.close();
                }
            } catch (HibernateException he){
                throw he;
            }
        }
    }
    
    /**
     * Reads the full list first, then deletes the objects one by one, and each delete commits on
     * its own. If the third of five deletes throws, the first two rows stay deleted and the last
     * three remain. An empty table means nothing is deleted.
     */
    public void deleteAll() throws HibernateException, Exception{
        List<QueryDataChooser> AllQueryList = getAll();
        try{
            for(QueryDataChooser oneQuery : AllQueryList){
                delete(oneQuery);
            }
        } catch (HibernateException he){
            throw he;
        } catch (Exception e){
            throw e;
        }
    }
    
    public static List<QueryDataChooser> getAll() throws HibernateException, Exception {
        List<QueryDataChooser> result = null;
        Session session = null;
        Transaction transaction = null;
        try {
            session = CUFHibernateUtil.getSession();
            if(session != null && session.isOpen()){
                transaction = session.beginTransaction();
                //Tworzmy obiekt Criteria
                Criteria criteria = session.createCriteria(QueryDataChooser.class);
                //Wykonujemy i zapisujemy w tablicy wyniki
                result = criteria.list();
                // The list is fully loaded by criteria.list() before the commit, so the caller can
                // still iterate it after the session is closed.
                transaction.commit();
            } else {
                throw new HibernateException("Sesja jest null lub zamknieta!");
            }
        } catch (HibernateException e){
            throw e;
        } catch (Exception e){
            throw e;
        } finally {
            try{
                CUFHibernateUtil.closeSession();
                if((session!=null) && (session.isOpen())){
                    session.close();
                }
            } catch (HibernateException he){
                throw he;
            }
        }
        return result;
    }
    
    /**
     * Returns every row whose name equals the argument exactly, sorted by the query column in
     * ascending order, or an empty list when none match. A null name is bound as SQL NULL, which
     * "=" never matches, so it also yields an empty list.
     */
    public static List<QueryDataChooser> getQueryDataChooserForName(String name) throws HibernateException, Exception {
        /* Zwraca wszystkie obiekty QueryDataChooser z wybrana nazwa name */
        List<QueryDataChooser> result = null;
        Session session = null;
        Transaction transaction = null;
        try {
            session = CUFHibernateUtil.getSession();
            if(session != null && session.isOpen()){
                transaction = session.beginTransaction();
                //Zczytujemy obiekty QueryDataChooser z wybrana nazwa, posortowane wg zapytania
                String hsql = "from QueryDataChooser where name=:ident order by query";
                // The name is passed as the named parameter "ident" instead of being concatenated
                // into the HQL text.
                result = session.createQuery(hsql).setParameter("ident", name).list();
                transaction.commit();
            } else {
                throw new HibernateException("Sesja jest null lub zamknieta!");
            }
        } catch (HibernateException e){
            throw e;
        } catch (Exception e){
            throw e;
        } finally {
            try{
                CUFHibernateUtil.closeSession();
                if((session!=null) && (session.isOpen())){
                    session.close();
                }
            } catch (HibernateException he){
                throw he;
            }
        }
        return result;
    }
    
    /**
     * Returns the id of the single row whose seven columns all equal the arguments, or -1 when
     * none does. If more than one row matches, uniqueResult throws a Hibernate
     * NonUniqueResultException, which is rethrown. A null argument gives a "= NULL" condition that
     * matches nothing, so the result is -1.
     */
    public static long checkExistence(String sName, String sQuery, String sParameters, String sCountQuery, String sExternalDB, String sConfName, String sClassName)
            throws HibernateException, Exception{
        /* Metoda zwraca id QueryDataChooser gdy istnieje specjalne zapytanie o parametrach rownych:
        *   sName => name, sQuery => query, sParameters => parameters, sCountQuery => countQuery, sExternalDB => externalDB,
        *   sConfName => externalDBConfName, sClassName => fullClassName
        *
        *  Gdy nie istnieje zwarca -1
        */
        
        QueryDataChooser query = null;
        Session session = null;
        Transaction transaction = null;
        try {
            session = CUFHibernateUtil.getSession();
            if(session != null && session.isOpen()){
                transaction = session.beginTransaction();
                
                /*Tworzmy obiekt Query*/
                String hsql = "from QueryDataChooser where name=:sName and query=:sQuery and parameters=:sParameters and countQuery=:sCountQuery and externalDB=:sExternalDB" +
                        " and externalDBConfName=:sConfName and fullClassName=:sClassName";
                query = (QueryDataChooser)session.createQuery(hsql).setParameter("sName", sName).setParameter("sQuery", sQuery).setParameter("sParameters", sParameters).
                        setParameter("sCountQuery", sCountQuery).setParameter("sExternalDB", sExternalDB).setParameter("sConfName", sConfName).
                        setParameter("sClassName", sClassName).uniqueResult();
                transaction.commit();
                // The return runs inside the try, so the finally block closes the session before
                // the id or -1 reaches the caller.
                if(query != null)
                    return query.getId();
                else
                    return -1;
                
            } else {
                throw new HibernateException("Sesja jest null lub zamknieta!");
            }
        } catch (HibernateException e){
            throw e;
        } catch (Exception e){
            throw e;
        } finally {
            try{
                CUFHibernateUtil.closeSession();
                if((session!=null) && (session.isOpen())){
                    session.close();
                }
            } catch (HibernateException he){
                throw he;
            }
        }
    }
    
    /**
     * Same lookup as checkExistence but on name and query only. Rows that differ only in the other
     * columns count as duplicates here, so two such rows make uniqueResult throw, even where the
     * seven-column check would find exactly one.
     */
    public static long checkExistenceOnlyQuery(String sName, String sQuery)
            throws HibernateException, Exception{
        /* Metoda zwraca id QueryDataChooser gdy istnieje specjalne zapytanie o parametrach rownych:
        *   sName => name, sQuery => query
        *  Gdy nie istnieje zwarca -1
        */
        
        QueryDataChooser query = null;
        Session session = null;
        Transaction transaction = null;
        try {
            session = CUFHibernateUtil.getSession();
            if(session != null && session.isOpen()){
                transaction = session.beginTransaction();
                
                //Zczytujemy obiekt QueryDataChooser o wybranej nazwie i zapytaniu
                String hsql = "from QueryDataChooser where name=:sName and query=:sQuery";
                query = (QueryDataChooser)session.createQuery(hsql).setParameter("sName", sName).setParameter("sQuery", sQuery).uniqueResult();
                transaction.commit();
                if(query != null)
                    return query.getId();
                else
                    return -1;
                
            } else {
                throw new HibernateException("Sesja jest null lub zamknieta!");
            }
        } catch (HibernateException e){
            throw e;
        } catch (Exception e){
            throw e;
        } finally {
            try{
                CUFHibernateUtil.closeSession();
                if((session!=null) && (session.isOpen())){
                    session.close();
                }
            } catch (HibernateException he){
                throw he;
            }
        }
    }    
}
