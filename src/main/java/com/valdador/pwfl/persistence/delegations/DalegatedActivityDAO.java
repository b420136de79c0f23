/*
 * Static helpers that save, look up and delete DelegatedActivitiesTable rows through sessions from
 * HibernateUtil, each in its own transaction that is committed on success and rolled back on an
 * exception. Saving reports failure by returning -1, while lookup and delete log the error and
 * rethrow it wrapped in RuntimeException.
 */
package com.valdador.pwfl.persistence.delegations;

import com.talrarex.database.DelegatedActivitiesTable;
import com.talrarex.database.hibernate.HibernateUtil;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

public class DalegatedActivityDAO {
    /** The log. */
    public static Logger log = Logger.getLogger(DalegatedActivityDAO.class);

    /**
     * Returns the id set on the row by save; on any exception the error is logged, the transaction
     * rolled back and -1 returned instead.
     */
    public static long addDelegatedActivities( DelegatedActivitiesTable delegatedActivities ){
        log.trace( "******************** addDelegatedActivities( DelegatedActivitiesTable delegatedActivities ) ********************" );

        Session session = null;
        Transaction tx = null;

        try {
            session = HibernateUtil.getSession();
            tx = session.beginTransaction();

            session.save( delegatedActivities );

            session.flush();
            tx.commit();

            return delegatedActivities.getId();
        }catch (Exception e) {
            log.error( e.getMessage(), e );
            try {
                tx.rollback();
            } catch (HibernateException he) {
                log.error(he.getMessage(), he);
            }
            return -1;
        }
    }

    /**
     * Returns the first row matching the activity id and delegated user, or null when none match;
     * an empty argument drops its filter, so two empty strings match the whole table. Neither
     * argument may be null.
     */
    public static DelegatedActivitiesTable getActivityDelegationForActivity(String activityId, String sDelegatedUserId ) {
        log.trace( "******************** getActivityDelegationForActivity( String activityId, String sDelegatedUserId ) ********************" );
        log.debug("sActivityId: " + activityId);
        log.debug("sDelegatedUserId: " + sDelegatedUserId);
        DelegatedActivitiesTable resultActivity = null;

        Session session = null;
        Transaction tx = null;

        try {
            boolean bAdd = false;
            // The where clause is built only from non-empty arguments; bAdd records that where is
            // already written, so a second condition is joined with and, e.g. activityId A1 and
            // user U1 give where activityId = (:activityId) and delegatedUser = (:delegatedUser).
            String sQuerry = "select z from DelegatedActivitiesTable as z ";

            if( activityId.compareToIgnoreCase( "" ) != 0 ){
                sQuerry+=" where ";
                bAdd = true;
                sQuerry += " activityId = (:activityId) ";
            }
            if( sDelegatedUserId.compareToIgnoreCase( "" ) != 0 ){
                if( !bAdd ){
                    sQuerry+=" where ";
                }else{
                    sQuerry+=" and ";
                }
                sQuerry += " delegatedUser = (:delegatedUser)";
            }

            session = HibernateUtil.getSession();
            tx = session.beginTransaction();

            log.debug( "sQuerry: " + sQuerry );

            Query query = session.createQuery( sQuerry );

            // Parameters are bound under the same tests that added their placeholders, since
            // Hibernate rejects binding a name absent from the query.
            if( activityId.compareToIgnoreCase( "" ) != 0 ){
                query.setParameter("activityId", activityId);
            }
            if( sDelegatedUserId.compareToIgnoreCase( "" ) != 0 ){
                query.setParameter("delegatedUser", sDelegatedUserId);
            }

            List<DelegatedActivitiesTable> records = query.list();

            // Only the first record is taken; the query has no order by, so which matching row
            // comes first is left to the database.
            for (Iterator<DelegatedActivitiesTable> iterator = records.iterator(); iterator.hasNext();) {
                DelegatedActivitiesTable  delegatedActivitiesTable= iterator.next();
                resultActivity = delegatedActivitiesTable;
                break;
            }

            session.flush();
            tx.commit();

        } catch( Exception e ) {
            log.error(e.getMessage(), e);
            try {
                tx.rollback();
            } catch (HibernateException he) {
                log.error(he.getMessage(), he);
            }
            throw new RuntimeException( e );
        }

        return resultActivity;
    }


    /**
     * Bulk HQL delete of every row with this activity id, run directly in the database without
     * loading entities; the count removed is logged at info level.
     */
    public static void deleteDelegatedActivities(String sActivityId ) {
        log.trace( "******************** deleteDelegatedActivities( String sActivityId ) ********************" );

        Session session = null;
        Transaction tx = null;

        try {
            String sQuerry = "delete from DelegatedActivitiesTable where activityId = (:activityId)";
            log.debug( "sQuerry: " + sQuerry );

            session = HibernateUtil.getSession();
            tx = session.beginTransaction();
            int deleted = session.createQuery( sQuerry ).setParameter( "activityId", sActivityId ).executeUpdate();

            log.info( "Ilosc usunietych oddelegowanych zadan: " + deleted );

            session.flush();
            tx.commit();

        } catch( Exception e ) {
            log.error(e.getMessage(), e);
            try {
                tx.rollback();
            } catch (HibernateException he) {
                log.error(he.getMessage(), he);
            }
            throw new RuntimeException( e );
        }

    }

}
