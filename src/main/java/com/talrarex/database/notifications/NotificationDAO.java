/*
 * Static Hibernate access for user notifications: saving, query by example newest first, unread
 * counts, bulk confirmation, and deletion by age or beyond a keep-newest limit. The standalone
 * methods open a session from HibernateUtil, begin a transaction before entering the try block,
 * delegate to the Session-taking variant, commit, and on a HibernateException roll back and
 * rethrow. The Session-taking variants leave transaction control to the caller.
 * setAllUserNotificationAsConfirmed, getCountUnconfirmed and isUnconfirmedFailure exist only in
 * the Session form.
 */
package com.talrarex.database.notifications;

import com.talrarex.database.hibernate.HibernateUtil;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Example;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

public class NotificationDAO {
	private static Logger log = Logger.getLogger(NotificationDAO.class);

	public static void save(Notification notification) {
		Session session = HibernateUtil.getSession();
        // The transaction begins before the try block, so a failure in getSession or
        // beginTransaction propagates with no rollback attempt.
        Transaction transaction = session.beginTransaction();
        try {
            save(session, notification);
            transaction.commit();
        } catch (HibernateException he) {
            try {
                transaction.rollback();
            } catch (HibernateException he1) {
                log.error(he1.getMessage(), he1);
            }
            throw he;
        }
	}
	
	public static void save(Session session, Notification notification) {
		session.saveOrUpdate(notification);
	}
	
	public static List<Notification> get(Notification example,int start, int limit) {
		Session session = HibernateUtil.getSession();
        Transaction transaction = session.beginTransaction();
        try {
            List<Notification> result = get(session, example, start, limit);
            transaction.commit();
            return result;
        } catch (HibernateException he) {
            try {
                transaction.rollback();
            } catch (HibernateException he1) {
                log.error(he1.getMessage(), he1);
            }
            throw he;
        }
	}

	/**
	 * Ustawia przeczytanie wszystkich nieprzeczytanych powiadomień danego użytkownika
	 */
	public static void setAllUserNotificationAsConfirmed(Session session, String username) {
		// An HQL bulk update runs in the database and bypasses the session, so Notification
		// objects already loaded there keep their old confirmed value. It touches every
		// notification of the receiver, read or not.
		String query = "UPDATE Notification n SET n.confirmed = true WHERE n.receiver = :name";
		session.createQuery(query).setString("name", username).executeUpdate();
	}
	
	public static List<Notification> get(Session session, Notification example,int start, int limit) {
		 Criteria criteria = session.createCriteria(Notification.class);
         // Newest-first ordering by date comes before paging, so start and limit walk through the
         // most recent notifications; a value of zero or less turns that bound off.
         criteria.add(Example.create(example));
         criteria.addOrder(Order.desc("date"));
         if (start > 0) {
             criteria.setFirstResult(start);
         }
         if (limit > 0) {
             criteria.setMaxResults(limit);
         }
         return criteria.list();
	}
	
	public static long getCountUnconfirmed(Session session, String username) {
		Criteria criteria = session.createCriteria(Notification.class);
		// rowCount yields a Long, which the cast unboxes. Only rows for this receiver with
		// confirmed false are counted, so three unread out of five gives 3.
		return (long) criteria.add(Restrictions.eq("receiver", username)).add(Restrictions.eq("confirmed", false)).setProjection(Projections.rowCount()).uniqueResult();
	}
	
	public static boolean isUnconfirmedFailure(Session session, String username) {
		Criteria criteria = session.createCriteria(Notification.class);
		// The count is non-zero only if at least one unread notification of the user is flagged as
		// a failure.
		long total = (long) criteria.add(Restrictions.eq("receiver", username)).add(Restrictions.eq("confirmed", false)).add(Restrictions.eq("failure", true)).setProjection(Projections.rowCount()).uniqueResult();
		return total>0;
	}
	
	/**
	 * Counts every notification addressed to the user, read or unread, in its own transaction, and
	 * returns that count.
	 */
	public static long getAllForUser(String username) {
        Session session = HibernateUtil.getSession();
        Transaction transaction = session.beginTransaction();
        try {
        	Criteria criteria = session.createCriteria(Notification.class);
        	long count = (long) criteria.add(Restrictions.eq("receiver", username)).setProjection(Projections.rowCount()).uniqueResult();
            transaction.commit();
            return count;
        } catch (HibernateException he) {
            try {
                transaction.rollback();
            } catch (HibernateException he1) {
                log.error(he1.getMessage(), he1);
            }
            throw he;
        }
	}
	
	public static void deleteExpired(Date referenceDate) {
        Session session = HibernateUtil.getSession();
        Transaction transaction = session.beginTransaction();
        try {
            deleteExpired(session, referenceDate);
            transaction.commit();
        } catch (HibernateException he) {
            try {
                transaction.rollback();
            } catch (HibernateException he1) {
                log.error(he1.getMessage(), he1);
            }
            throw he;
        }
	}
	
	public static void deleteExpired(Session session, Date referenceDate) {
        // Removes every notification dated strictly before referenceDate, for all receivers at
        // once.
        String hqlQuery = "delete from Notification where date < :reference";
        Query query = session.createQuery(hqlQuery);
        // setDate binds the value as a SQL DATE, so the time of day in referenceDate is not part
        // of the comparison.
        query.setDate("reference", referenceDate);
        query.executeUpdate();
	}

    /**
     * Usuwa powiadomienia użytkownika z bazy danych; gdy size > 0, pozostawia size najnowszych
     */
    public static void deleteUserNotifis(String user, int size) {
    	Session session = HibernateUtil.getSession();
        Transaction transaction = session.beginTransaction();
        try {
            deleteUserNotifis(session, user, size);
            transaction.commit();
        } catch (HibernateException he) {
            try {
                transaction.rollback();
            } catch (HibernateException he1) {
                log.error(he1.getMessage(), he1);
            }
            throw he;
        }
    }
    
    public static void deleteUserNotifis(Session session, String user, int size) {
        // A null, empty or whitespace-only user is rejected before any query runs.
        if (StringUtils.isBlank(user)) {
            throw new NullPointerException("Parametr user nie może być pusty!");
        }
        String hqlQuery = "delete from Notification where receiver=:receiver";
        Query query = null;
        if(size > 0) {
            // The ids of the size newest notifications are fetched first, so with size 10 and 25
            // stored rows the 10 most recent are kept and the other 15 are deleted.
            Query topQuery = session.createQuery("SELECT id FROM Notification WHERE receiver=:receiver ORDER BY date DESC");
            topQuery.setString("receiver", user);
            topQuery.setMaxResults(size);
            List<?> topNotifis = topQuery.list();
            // With no stored notifications the id list is empty, so the IN clause is left out and
            // the plain delete runs, which matches nothing.
            if (!topNotifis.isEmpty()) {
                hqlQuery += " and id not in (:topNotifis " + ")";
                query = session.createQuery(hqlQuery);
                query.setParameterList("topNotifis", topNotifis);
            }
        }
        // A size of zero or less reaches this point with no query built and deletes every
        // notification of the user.
        if (query == null) {
            query = session.createQuery(hqlQuery);
        }
        query.setParameter("receiver", user);
        query.executeUpdate();
    }

}
