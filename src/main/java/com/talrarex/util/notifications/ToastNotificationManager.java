/*
 * Keeps each logged-in user's pending toast notifications in memory and hands them out by long
 * polling. notifyUser appends to the receiver's list and wakes any reader waiting on it.
 * getNotifications blocks for up to 29 seconds while the list is empty and returns a snapshot.
 * confirm removes one entry by id. The map is guarded by this, and each user's list by its own
 * monitor.
 */
package com.talrarex.util.notifications;

import com.talrarex.database.notifications.Notification;
import com.talrarex.util.SessionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

public class ToastNotificationManager {

	private static Logger log = org.apache.log4j.Logger.getLogger(ToastNotificationManager.class);
	
	/**
	 * Keyed by username. Lists are created lazily and never taken out of the map, so a list
	 * reference fetched under the map lock stays the one other threads lock on.
	 */
	private HashMap<String, List<Notification>> notifications = new HashMap<String, List<Notification>>();
	
	ToastNotificationManager() {
		log.info("Tworzę menedżera powiadomień");
	}
	
	void notifyUser(Notification notification) {
		String receiver = notification.getReceiver();
		
		//Sprawdz, czy uzytkownik jest zalogowany
		if(SessionManager.isLoggedIn(receiver)){
			List<Notification> messages;
			synchronized(this) {
				messages = notifications.get(receiver);
				if(messages == null) {
					messages = new ArrayList<Notification>();
					notifications.put(receiver, messages);
				}
			}
			synchronized(messages) {
				log.info("Dodanie powiadomienia dla uzytkownika: " + receiver);
				messages.add(notification);
				messages.notifyAll();
				log.debug("Opuszczam zsynchronizowany blok");
				}
		}
	}
		
	List<Notification> getNotifications(String username) {
		
		log.debug("Zadanie pobrania powiadomien dla uzytkownika: " + username);
		List<Notification> messages;
		List<Notification> copy;
		synchronized(this) {
			messages = notifications.get(username);
			if(messages == null) {
				messages = new ArrayList<Notification>();
				notifications.put(username, messages);
			}
		}
		synchronized(messages) {
			
			log.info("Pobieranie powiadomień dla użytkownika: "+username);
			if(messages.size()==0)
			try {
				// The wait happens only when nothing is pending. notifyAll in notifyUser ends it
				// early; after 29000 ms the copy may be empty. Reading removes nothing, so entries
				// come back on every poll until confirmed.
				messages.wait(29000);
			} catch (InterruptedException e) {
				log.error("Wystąpił błąd podczas wstrzymywania wątku", e);
			}
			log.debug("Zwrócono powiadomienia w liczbie: " + messages.size());
			copy = new ArrayList<Notification>(messages);
		}
		
		// The caller gets a copy taken under the list's lock, not the stored list itself.
		return copy;
	}

	void confirm(long notifId, String username) {
		
		List<Notification> messages;
		synchronized(this) {
			messages = notifications.get(username);
			if(messages == null) {
				messages = new ArrayList<Notification>();
				notifications.put(username, messages);
				return;
			}
		}
		synchronized(messages) {
			Notification n = new Notification();
			n.setId(notifId);
			
			// The binary search needs the list sorted by Notification's own ordering. The probe
			// object below carries only the id.
			Collections.sort(messages);
			
			int id = Collections.binarySearch(messages, n);
			
			if(id > -1)
				messages.remove(id);
			
			log.debug("Potwierdzono: " + notifId);
		}
	}

	
}
