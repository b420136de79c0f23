package com.talrarex.database.workflow.activities;

import com.talrarex.database.hibernate.HibernateUtil;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.NonUniqueResultException;
import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * Each method wraps the matching ActivityStatusManager call in its own transaction on
 * HibernateUtil.getSession(). It commits on success, and on HibernateException it rolls back and
 * rethrows. The methods sorting by a property name also roll back on IllegalArgumentException.
 * Other runtime exceptions pass through without a rollback.
 */
public abstract class ActivityStatusManagerExtended {
    
    public static final Logger LOG = Logger.getLogger(ActivityStatusManagerExtended.class);
    
    /**
     * Dodaje status zadania.
     * @param processId identyfikator procesu, do którego należy zadanie
     * @param activityId identyfikator zadania
     * @param authorUserName nazwa autora statusu
     * @param createDate data utworzenia statusu
     * @param type typ statusu
     * @param message komunikat
     * @param acceptanceTime czas akceptacji zadania
     * @throws HibernateException błąd w trakcie operacji na bazie danych
     */
    public static Long addActivityStatus(String processId, String activityId, String authorUserName,
            Date createDate, ActivityStatusType type, String message, Long acceptanceTime, Boolean checkFormAccept) 
            throws HibernateException {
        Transaction transaction = null;
        Long id = -1L;
        
        try {
            Session session = HibernateUtil.getSession();
            transaction = session.beginTransaction();
            // Demoting the old newest status and saving the new one happen in a single
            // transaction, so both commit or both roll back.
            id = ActivityStatusManager.addActivityStatus(session,
                    processId, activityId, authorUserName, createDate, type, message, acceptanceTime,checkFormAccept);
            transaction.commit();
            return id;
        } catch (HibernateException he) {
            // The original exception is rethrown after the rollback attempt. A failed rollback is
            // only logged, so it does not replace this exception.
            rollbackHibernateTransaction(transaction);
            throw he;
        }
    }
    
    /**
     * Zwraca liczbę obecnych statusów zadań w jakich zadania znajdują
     * się u użytkownika.
     * @param userName 
     * @return liczba zadań u użytkownika.
     * @throws HibernateException  błąd w trakcie wykonywania operacji na
     * w bazie danych.
     */
    public static Long countActivitiesCurrentStatus(String userName, ActivityStatusType[] activityStatusTypes) 
            throws NonUniqueResultException, HibernateException {
        
        Transaction transaction = null;
        
        try {
            Session session = HibernateUtil.getSession();
            transaction = session.beginTransaction();
            // Read-only queries also run inside a transaction that is committed.
            Long result = ActivityStatusManager.countActivitiesCurrentStatus(session, userName, activityStatusTypes);
            transaction.commit();
            return result;
        } catch (HibernateException he) {
            rollbackHibernateTransaction(transaction);
            throw he;
        }
    }
    
    /**
     * Zwraca liczbę bieżących statusów wszystkich zadań.
     * @param userName 
     * @return liczba zadań u użytkownika.
     * @throws HibernateException  błąd w trakcie wykonywania operacji na
     * w bazie danych.
     */
    public static Long countAllActivitiesCurrentStatus(String userName) 
            throws NonUniqueResultException, HibernateException {
        
        Transaction transaction = null;
        Long result = null;
        
        try {
            Session session = HibernateUtil.getSession();
            transaction = session.beginTransaction();
            result = ActivityStatusManager.countAllActivitiesCurrentStatus(session, userName);
            transaction.commit();
            return result;
        } catch (HibernateException he) {
            rollbackHibernateTransaction(transaction);
            throw he;
        }
    }
    
    /**
     * Pobiera statusy wszystkich bieżących zadań. Metoda w wynikowej liście zwraca
     * obiekty wrappera zawierające dane na temat statusu zadania, zawierające
     * również nazwy procesu i zadania.
     * @param userName nazwa użytkownika
     * @param firstResult pierwszy rekord wynikowy
     * @param maxResults liczba rekordów wynikowych
     * @param orderPropertyName nazwa pola, po którym sortowana ma być lista wynikowa
     * @param ascending true - sortowanie rosnące, false - sortowanie malejące
     * @return lista statusów wrapperów wypełnionych danymi
     * @throws IllegalArgumentException nieprawidłowa nazwa właściwości, po której
     *         ma zostać posortowana lista wynikowa 
     * @throws HibernateException błąd w trakcie operacji na bazie danych
     */
    public static List<ActivityStatusExtended> getActivitiesCurrentStatusWithNames(String userName,
            ActivityStatusType[] activityStatusTypes, int firstResult, 
            int maxResults, String orderPropertyName, 
            boolean ascending) throws IllegalArgumentException, HibernateException {
        
        Transaction transaction = null;
        
        try {
            Session session = HibernateUtil.getSession();
            transaction = session.beginTransaction();
            // IllegalArgumentException from an unknown sort property also rolls back the
            // transaction before it is rethrown.
            List<ActivityStatusExtended> result = ActivityStatusManager.getActivitiesCurrentStatusWithNames(
                    session, userName, activityStatusTypes, firstResult, maxResults, orderPropertyName, ascending);
            transaction.commit();
            return result;
        } catch (IllegalArgumentException iae) {
            rollbackHibernateTransaction(transaction);
            throw iae;
        } catch (HibernateException he) {
            rollbackHibernateTransaction(transaction);
            throw he;
        }
    }
    
    /**
     * Pobiera bieżący status zadania.
     * @param processId identyfikator procesu, do którego należy zadanie
     * @param activityId identyfikator zadania
     * @return bieżący status zadania
     * @throws NonUniqueResultException wystąpi, gdy istnieje więcej niż
     *         jeden bieżący status dla zadania
     * @throws HibernateException błąd w trakcie operacji na bazie danych
     */
    public static ActivityStatus getActivityCurrentStatus(String processId, 
            String activityId) throws NonUniqueResultException, HibernateException {
        
        Transaction transaction = null;
        ActivityStatus activityStatus = null;
        
        try {
            Session session = HibernateUtil.getSession();
            transaction = session.beginTransaction();
            // Null when there is no current status. NonUniqueResultException is a
            // HibernateException, so it also triggers the rollback.
            activityStatus = ActivityStatusManager.getActivityCurrentStatus(session, processId, activityId);
            transaction.commit();
            return activityStatus;
        } catch (HibernateException he) {
            rollbackHibernateTransaction(transaction);
            throw he;
        }
    }
    
    /**
     * Pobiera dowolny status.
     * @param id identyfikator statusu
     * @return status zadania
     */
    public static ActivityStatus getActivityStatus(Long id) 
            throws HibernateException {
        
        Transaction transaction = null;
        ActivityStatus activityStatus = null;
        
        try {
            Session session = HibernateUtil.getSession();
            transaction = session.beginTransaction();
            activityStatus = ActivityStatusManager.getActivityStatus(session, id);
            transaction.commit();
            return activityStatus;
        } catch (HibernateException he) {
            rollbackHibernateTransaction(transaction);
            throw he;
        }
    }
    
    /**
     * Pobiera wszystkie statusy zadania.
     * @param processId identyfikator procesu, do którego należy zadanie
     * @param activityId identyfikator zadania
     * @return lista statusów
     * @throws HibernateException błąd w trakcie operacji na bazie danych
     */
    public static List<ActivityStatus> getActivityStatuses(String processId, 
            String activityId) throws HibernateException {
        
        Transaction transaction = null;
        List<ActivityStatus> result = null;
        
        try {
            Session session = HibernateUtil.getSession();
            transaction = session.beginTransaction();
            result = ActivityStatusManager.getActivityStatuses(session, processId, activityId);
            transaction.commit();
            return result;
        } catch (HibernateException he) {
            rollbackHibernateTransaction(transaction);
            throw he;
        }
    }
    
    /**
     * Pobiera statusy wszystkich bieżących zadań. Metoda w wynikowej liście zwraca
     * obiekty wrappera zawierające dane na temat statusu zadania, zawierające
     * również nazwy procesu i zadania.
     * @param userName nazwa użytkownika
     * @param firstResult pierwszy rekord wynikowy
     * @param maxResults liczba rekordów wynikowych
     * @param orderPropertyName nazwa pola, po którym sortowana ma być lista wynikowa
     * @param ascending true - sortowanie rosnące, false - sortowanie malejące
     * @return lista statusów wrapperów wypełnionych danymi
     * @throws IllegalArgumentException nieprawidłowa nazwa właściwości, po której
     *         ma zostać posortowana lista wynikowa 
     * @throws HibernateException błąd w trakcie operacji na bazie danych
     */
    public static List<ActivityStatusExtended> getAllActivitiesCurrentStatusWithNames(String userName, 
            int firstResult, int maxResults, String orderPropertyName, 
            boolean ascending) throws IllegalArgumentException, HibernateException {
        
        Transaction transaction = null;
        
        try {
            Session session = HibernateUtil.getSession();
            transaction = session.beginTransaction();
            List<ActivityStatusExtended> result = ActivityStatusManager.getAllActivitiesCurrentStatusWithNames(
                    session, userName, firstResult, maxResults, orderPropertyName, ascending);
            transaction.commit();
            return result;
        } catch (IllegalArgumentException iae) {
            rollbackHibernateTransaction(transaction);
            throw iae;
        } catch (HibernateException he) {
            rollbackHibernateTransaction(transaction);
            throw he;
        }
    }
    
    /**
     * Usuwa wszystkie statusy dla zadania.
     * @param processId identyfikator procesu, do którego należy zadanie
     * @param activityId identyfikator zadania
     * @throws HibernateException błąd w trakcie operacji na bazie danych
     */
    public static void removeActivityStatuses(String processId, String activityId)
            throws HibernateException {
        
        Transaction transaction = null;
        
        try {
            Session session = HibernateUtil.getSession();
            transaction = session.beginTransaction();
            // Deleted rows disappear for other sessions only after the commit. On failure, nothing
            // is removed.
            ActivityStatusManager.removeActivityStatuses(session, processId, activityId);
            transaction.commit();
        } catch (HibernateException he) {
            rollbackHibernateTransaction(transaction);
            throw he;
        }
    }
    
    public static void removeAllActivitiesStatusesForProcess(String processId)
    		throws HibernateException{
    	Transaction transaction = null;
    	
    	try {
            Session session = HibernateUtil.getSession();
            transaction = session.beginTransaction();
            // Covers every activity of the process in one transaction, so either all of its
            // statuses are removed or none are.
            ActivityStatusManager.removeAllActivitiesStatusesForProcess(session, processId);
            transaction.commit();
        } catch (HibernateException he) {
            rollbackHibernateTransaction(transaction);
            throw he;
        }
    }
    
    /**
     * Unlike the other methods, this one logs failures and swallows them, so a caller cannot tell
     * whether the restore ran.
     */
    public static void restoreProcessingTasks(){
    	
		Transaction transaction = null;
		try{
			Session session = HibernateUtil.getSession();
	        transaction = session.beginTransaction();
	        ActivityStatusManager.restoreProcessingTasks(session);
	        transaction.commit();
		} catch(HibernateException he){
	        rollbackHibernateTransaction(transaction);
	        LOG.error(he.getMessage(), he);
		}
		
    }
    
    /**
     * Rollback errors are logged and swallowed, so the caller sees the exception that caused the
     * rollback.
     */
    private static void rollbackHibernateTransaction(Transaction transaction) {
        try {
            if (transaction != null) {
                transaction.rollback();
            }
        } catch (HibernateException he) {
            LOG.error(he.getMessage(), he);
        }
    }
}
