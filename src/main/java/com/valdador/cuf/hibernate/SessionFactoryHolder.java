/*
 * Lazily created single registry of SessionFactory objects under unique names. It rejects adding a
 * duplicate name, closes a factory when removing it, and returns null from get for an unknown
 * name.
 */
package com.valdador.cuf.hibernate;

import com.valdador.cuf.hibernate.exception.SessionFactoryAlreadyExist;
import com.valdador.cuf.hibernate.exception.SessionFactoryNotFound;

import java.util.HashMap;
import java.util.Map;

import org.hibernate.SessionFactory;

public class SessionFactoryHolder {

	private Map<String, SessionFactory> sessionFactories = new HashMap<String, SessionFactory>();

	private static SessionFactoryHolder sessionFactoryHolder;

	private SessionFactoryHolder() {
	}

	public static SessionFactoryHolder getInstance() {
		if (sessionFactoryHolder == null)
			sessionFactoryHolder = new SessionFactoryHolder();
		return sessionFactoryHolder;
	}

	public void add(String name, SessionFactory sf) {
		// The existing factory is kept and SessionFactoryAlreadyExist is thrown, so a name must be
		// removed before it can be registered again.
		if (sessionFactories.containsKey(name))
			throw new SessionFactoryAlreadyExist(name);
		sessionFactories.put(name, sf);
	}

	public SessionFactory get(String name) {
		return sessionFactories.get(name);
	}

	public void remove(String name) {
		if(!sessionFactories.containsKey(name))
			throw new SessionFactoryNotFound(name);
		SessionFactory sf = sessionFactories.get(name);
		// The factory is closed before it leaves the map, so a removed name never refers to an
		// open factory.
		sf.close();
		sessionFactories.remove(name);
	}
	
	public void removeAll() {
		// Every registered factory is closed before the map is emptied.
		for(SessionFactory sf : sessionFactories.values())
			sf.close();
		sessionFactories.clear();
	}
	
	public boolean contains(String name) {
		return sessionFactories.containsKey(name);
	}
}
