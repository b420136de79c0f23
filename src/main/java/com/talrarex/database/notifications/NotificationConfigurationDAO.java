/*
 * Static persistence helpers for notification configurations: query by example, save, delete, and
 * seeding of a default set per language. Each method without a Session argument opens one from
 * HibernateUtil and wraps the Session-taking variant in a transaction, rolling back and rethrowing
 * on a HibernateException. get(String) is where seeding starts: for "default_configuration" with
 * no stored rows, createEmptyConfiguration builds and saves five language rows,
 * getDefaultConfigurations fills their texts from the message bundles, and each row is saved
 * again.
 */
package com.talrarex.database.notifications;

import com.talrarex.database.hibernate.HibernateUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Example;

public class NotificationConfigurationDAO {
	private static Logger log = Logger.getLogger(NotificationConfigurationDAO.class);

	public static List<NotificationConfiguration> get(NotificationConfiguration example, int start, int limit) {
		Transaction transaction = null;
        try {
            Session session = HibernateUtil.getSession();
            transaction = session.beginTransaction();
            List<NotificationConfiguration> result = get(session, example, start, limit);
            transaction.commit();
            return result;
        } catch (HibernateException he) {
            try {
                if (transaction != null) transaction.rollback();
            } catch (HibernateException he1) {
                log.error(he1.getMessage(), he1);
            }
            throw he;
        }
	}
	
	public static List<NotificationConfiguration> get(String processDefId) {
		NotificationConfiguration notificationConfiguration = new NotificationConfiguration();
		notificationConfiguration.setProcessDefId(processDefId);
		// A start and limit of 0 turn paging off, so every match is returned.
		List<NotificationConfiguration> configs = get(notificationConfiguration, 0, 0);
		
		// processDefId must not be null, since equals is called on it. Seeding happens only for
		// the default key and only when nothing is stored; any other key returns what exists,
		// which may be an empty list.
		if (processDefId.equals("default_configuration") && configs.size() == 0) {
			configs = getDefaultConfigurations();
			for (NotificationConfiguration defaultConfig : configs) {
				// These rows already got ids when they were created, so saveOrUpdate updates them
				// here.
				save(defaultConfig);
			}
		}
		return configs;
	}
	
	public static List<NotificationConfiguration> get(Session session, NotificationConfiguration example, int start, int limit) {
		 Criteria criteria = session.createCriteria(NotificationConfiguration.class);
         // Example.create matches every non-null property by equality and ignores the identifier,
         // so a probe with only processDefId set returns all languages of that process.
         criteria.add(Example.create(example));
         if (start > 0) {
             criteria.setFirstResult(start);
         }
         if (limit > 0) {
             criteria.setMaxResults(limit);
         }
         return criteria.list();
	}
	
	public static void save(NotificationConfiguration notificationConfiguration) {
        Transaction transaction = null;
        try {
            Session session = HibernateUtil.getSession();
            transaction = session.beginTransaction();
            save(session, notificationConfiguration);
            transaction.commit();
        } catch (HibernateException he) {
            try {
                if (transaction != null) transaction.rollback();
            } catch (HibernateException he1) {
                log.error(he1.getMessage(), he1);
            }
            throw he;
        }
	}
	
	public static void save(Session session, NotificationConfiguration notificationConfiguration) {
		// Inserts a transient object and updates one that already carries an id.
		session.saveOrUpdate(notificationConfiguration);
	}
	
	public static void delete(Long id) {
        Transaction transaction = null;
        try {
            Session session = HibernateUtil.getSession();
            transaction = session.beginTransaction();
            delete(session, id);
            transaction.commit();
        } catch (HibernateException he) {
            try {
                if (transaction != null) transaction.rollback();
            } catch (HibernateException he1) {
                log.error(he1.getMessage(), he1);
            }
            throw he;
        }
	}
	
	public static void delete(Session session, Long id) {
		// load returns a proxy without reading the row first; deleting it initializes the proxy,
		// so an id with no row fails with a HibernateException, and the wrapper then rolls back.
		session.delete(session.load(NotificationConfiguration.class, id));
	}
	
	public static List<NotificationConfiguration> getDefaultConfigurations(){
		List<NotificationConfiguration> configs = createEmptyConfiguration("default_configuration");
		for (NotificationConfiguration config : configs) {
			try {
				// The bundle is picked by the config's language code under the usual
				// ResourceBundle fallback, and all three keys must be present or getString throws.
				ResourceBundle myres = ResourceBundle.getBundle("com.talrarex.i18n.messages", new Locale(config.getLang()));
				String processEnd = myres.getString("notifications_end_of_process");
				String activityEnd = myres.getString("notifications_end_of_task");
				String activityDelivered  =  myres.getString("notifications_delivered_activity");
				config.setProcessEnd(processEnd); 
				config.setActivityEnd(activityEnd); 
				config.setActivityDeliver(activityDelivered); 
				save(config);
			}
			catch(Exception e) {
				// A failure is logged per language and the loop goes on, so that config keeps its
				// empty texts and is still returned.
				log.error("Wystąpił błąd podczas pobierania domyślnych schematów powiadomień z plików językowych!", e);
			}
		}
		return configs;
	}
	
	public static List<NotificationConfiguration> createEmptyConfiguration(String procDefId){
		// Five language codes, one configuration row each, created in this order.
		String locales[] = {"pl", "en", "uk", "no","hu"};
		List<NotificationConfiguration> configs = new ArrayList<NotificationConfiguration>();
		for (String locale : locales) {
			NotificationConfiguration nc = new NotificationConfiguration();
			nc.setProcessDefId(procDefId);
			nc.setLang(locale);
			nc.setProcessEnd("");
			nc.setActivityEnd("");
			nc.setActivityDeliver("");
			// New rows start disabled with empty texts and are saved at once, so the returned
			// instances already carry ids.
			nc.setEnabled(false);
			save(nc);
			configs.add(nc);
		}
		return configs;
	}
}
