/*
 * Creates, stores, delivers and cleans up user notifications. Static add methods, some exposed as
 * scheduled tasks, expand a notification to one copy per resolved receiver, save each copy and
 * hand it to a shared toast manager. Static cleanup tasks delete by age or per user. The lazily
 * created singleton runs per-user queries, each in its own Hibernate transaction that is rolled
 * back and rethrown on HibernateException, and reading a page of notifications marks all of that
 * user's notifications confirmed.
 */
package com.talrarex.util.notifications;

import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.database.notifications.Notification;
import com.talrarex.database.notifications.NotificationDAO;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;

public class NotificationManager {
    private static Logger log = Logger.getLogger(NotificationManager.class);
    private static ToastNotificationManager toastManager = new ToastNotificationManager();
    private static NotificationManager instance = null;
    public static NotificationManager getInstance(){
        if(instance == null){
            instance = new NotificationManager();
        }
        return instance;
    }
    private NotificationManager(){
    }
    @AdvancedTask(
            name = "notifications.task.add.name",
            description="notifications.task.add.desc",
            category = "System",
            translator = AdvancedTask.Translator.I18N
    )
    public static void add(
            @TaskParam(
                    name="sender",
                    description = "notifications.task.add.sender")
            String sender,
            @TaskParam(
                    name="receiver",
                    description = "notifications.task.add.receiver")
            String receiver,
            @TaskParam(
                name="type",
                description = "notifications.task.add.type")
            String type,
            @TaskParam(
                    name="message",
                    description="notifications.task.add.message")
            String message,
            @TaskParam(
                name="fail",
                description="notifications.task.add.fail")
            String fail){
        // The type string must be one of the names NotificationReceiverType accepts, otherwise
        // IllegalArgumentException is thrown before anything is saved.
        NotificationReceiver notifReceiver = new NotificationReceiver(NotificationReceiverType.getForString(type), receiver);
        Notification notification = new Notification();
        notification.setSender(sender);
        notification.setMessage(message);
        notification.setConfirmed(false);
        // Any value other than exactly false marks a failure, so "False" or "no" count as
        // failures, and a null value throws NullPointerException.
        notification.setFailure(!fail.equals("false"));
        add(notification, notifReceiver);
    }
    @AdvancedTask(
            name = "notifications.task.cleardays.name",
            description="notifications.task.cleardays.desc",
            category = "System",
            translator = AdvancedTask.Translator.I18N
    )
    public static void clearNotificationsByDays(
            @TaskParam(
                    name="numberOfDays",
                    description="notifications.task.cleardays.days")
            int numberOfDays){
        Calendar reference = Calendar.getInstance();
        // For 30 days the cutoff is the current time of day 30 days ago, and a negative count
        // moves the cutoff into the future.
        reference.add(Calendar.DATE, (-1)*numberOfDays);
        NotificationDAO.deleteExpired(reference.getTime());
    }
    @AdvancedTask(
            name = "notifications.task.clearusernotifis.name",
            description = "notifications.task.clearusernotifis.desc",
            category = "System",
            translator = AdvancedTask.Translator.I18N
    )
    public static void clearUserNotifications(
            @TaskParam(
                    name="user",
                    description = "notifications.task.clearusernotifis.user")
            String user,
            @TaskParam(
                    name="size",
                    description = "notifications.task.clearusernotifis.size")
            int size){
        NotificationDAO.deleteUserNotifis(user,size);
    }
    public static void add(Notification notification, NotificationReceiver receiver){
        // The date and confirmed flag are always overwritten, but a failure flag already set by
        // the caller is kept.
        notification.setDate(new Date());
        notification.setConfirmed(false);
        if(notification.getFailure() == null){
            notification.setFailure(false);
        }
        // Each copy is saved before it is pushed as a toast, and an empty receiver list saves
        // nothing.
        for(Notification notif : getNotifications(notification,receiver)){
            NotificationDAO.save(notif);
            toastManager.notifyUser(notif);
        }
    }
    private static List<Notification> getNotifications(Notification notif, NotificationReceiver receiver){
        List<Notification> notifs = new ArrayList<Notification>();
        List<String> receivers = receiver.getReceivers();
        for (String string : receivers) {
            // Copies keep the shared fields, and only the receiver differs.
            Notification notifCopy = notif.getCopy();
            notifCopy.setReceiver(string);
            notifs.add(notifCopy);
        }
        return notifs;
    }
    public List<Notification> getToasts(String username){
        return toastManager.getNotifications(username);
    }
    public void confirm(int id, String username){
        toastManager.confirm(id, username);
    }
    public int getCountUnconfirmed(String username){
        log.debug("Pobieram powiadomienia: getCountUnconfirmed("+username+");");
        Transaction transaction = null;
        try {
            Session session = HibernateUtil.getSession();
            transaction = session.beginTransaction();
            Notification example = new Notification();
            example.setReceiver(username);
            int count = (int)NotificationDAO.getCountUnconfirmed(session, username);
            transaction.commit();

            return count;
        } catch (HibernateException he) {
            try { if (transaction != null) transaction.rollback(); } catch (HibernateException he1) { log.error(he1.getMessage(), he1); }
            throw he;
        }
    }
    public boolean isUnconfirmedFailure(String username){
        log.debug("Pobieram powiadomienia: getCountUnconfirmed("+username+");");
        Transaction transaction = null;
        try {
            Session session = HibernateUtil.getSession();
            transaction = session.beginTransaction();
            Notification example = new Notification();
            example.setReceiver(username);
            boolean result = NotificationDAO.isUnconfirmedFailure(session, username);
            transaction.commit();
            return result;
        } catch (HibernateException he) {
            try { if (transaction != null) transaction.rollback(); } catch (HibernateException he1) { log.error(he1.getMessage(), he1); }
            throw he;
        }
    }
    public List<Notification> getNotifications(String username, int start, int limit){
        log.debug("Pobieram powiadomienia: getNotifications("+username+","+start+","+limit+");");
        Transaction transaction = null;
        try {
            Session session = HibernateUtil.getSession();
            transaction = session.beginTransaction();
            Notification example = new Notification();
            example.setReceiver(username);
            // The page is fetched first, then every notification of the user is marked confirmed,
            // not only this page. The fetched objects are set confirmed and saved as well, so the
            // returned list matches the stored state.
            List<Notification> results = NotificationDAO.get(session, example, start, limit);
            NotificationDAO.setAllUserNotificationAsConfirmed(session, username);
            for (Notification notification : results) {
                notification.setConfirmed(true);
                NotificationDAO.save(session, notification);
            }
            transaction.commit();
            // Sorting happens in memory after the commit, so only the returned page is ordered.
            Collections.sort(results,notificationComparator);
            return results;
        } catch(HibernateException he) {
            try { if (transaction != null) transaction.rollback(); } catch (HibernateException he1) { log.error(he1.getMessage(), he1); }
            throw he;
        }
    }
    public int getCountAllNotifsForUser(String username){
        return (int)NotificationDAO.getAllForUser(username);
    }
    private Comparator<Notification> notificationComparator =
            new Comparator<Notification>() {
                @Override
                public int compare(Notification o1, Notification o2) {
                    // Compares in reverse so the newest date comes first.
                    return o2.getDate().compareTo(o1.getDate());
                }
            };
}
