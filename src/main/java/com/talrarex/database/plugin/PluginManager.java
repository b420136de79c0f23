package com.talrarex.database.plugin;

import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

/**
 *
 * Klasa do obsługi wtyczek
 *
 */
public abstract class PluginManager {

    /**
     * Dodanie wtyczki
     * @param session
     * @param object
     */
    public static void addPlugin(Session session, PluginConfiguration object) {
        // Uses the caller's session and opens no transaction here, so committing or rolling back
        // is the caller's job.
        session.save(object);
    }

    /**
     * Uaktualnij dane
     * @param session
     * @param object
     */
    public static void changePlugin(Session session, PluginConfiguration object) {
        session.update(object);
    }

    /**
     * Usuń
     * @param session
     * @param configurationId
     */
    public static void deletePlugin(Session session, String configurationId) {
        // load may return an uninitialised proxy, so an id with no row fails with an exception at
        // delete rather than being skipped.
        Object obj = session.load(PluginConfiguration.class, configurationId);
        session.delete(obj);
    }

    /**
     * Pobierz
     * @param session
     * @param configurationId
     * @return
     */
    public static PluginConfiguration getPlugin(Session session, String configurationId) {
    	// Returns null when no row has this id.
    	return (PluginConfiguration) session.get(PluginConfiguration.class, configurationId);
    }

    /**
     * Pobierz wszystkie wtyczki
     * @param session
     * @param first_result - numer pierwszego elementu
     * @param max_result - maksymlana liczba elementów na jednej stronie
     * @return
     */
    @SuppressWarnings("unchecked")
    public static List<PluginConfiguration> getPlugins(Session session, int first_result, int max_result) {
    	Query query = session.createQuery("from PluginConfiguration");
    	// Zero or negative values leave the bound unset, so max_result 0 returns every row.
    	if(first_result > 0)
    		query.setFirstResult(first_result);
    	if(max_result > 0)
    		query.setMaxResults(max_result);
        return query.list();
    }
}
