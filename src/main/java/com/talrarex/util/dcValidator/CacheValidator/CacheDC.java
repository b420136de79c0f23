/*
 * Keeps one static map from activity id to a DcServletResultForActivityId container.
 * ForceValidator stores servlet records in it after a successful check, and CacheValidator reads
 * them back through getResults. get creates and stores an empty container on first lookup, so
 * getResults never gets a null container. It can still get a null list when nothing was stored
 * under that name, criteria and custom keys. The cleanCache overloads drop every entry or only the
 * given activity ids.
 */
package com.talrarex.util.dcValidator.CacheValidator;

import com.talrarex.util.dcValidator.DataChooserToValidate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class CacheDC {
	private static Logger log = Logger.getLogger(CacheDC.class);;
	private static CacheDC instance = null;
	/**
	 * The map is static rather than per instance, so the list and single-id cleanCache overloads
	 * work on it even before getInstance has been called.
	 */
	private static Map<String,DcServletResultForActivityId> cache = new HashMap<String,DcServletResultForActivityId>();
	
	private CacheDC(){
		
	}
	
	public static void cleanCache(){
		log.info("Uruchomiono funkcje czyszczącą Cache DataChooser'a.");
		// Entries are added only through the instance method get, so while no instance exists the
		// map is still empty and skipping clear loses nothing.
		if(instance==null){
			log.debug("Instancja Cache nie istnieje, więc nie ma co czyścić.");
		}else{
			cache.clear();
		}
		log.info("Zakończono czyszczenie Cache.");
	}
	
	public static void cleanCache(final List<String> lActivityIds) {
		for (final String sActivityId : lActivityIds) {
			cache.remove(sActivityId);
		}
	}
	
	public static void cleanCache(String sActivityId){
		log.info("Uruchomiono funkcje czyszczącą Cache DataChooser'a.");
		try{
			cache.remove(sActivityId);
		}catch(NullPointerException npe){
			log.error(npe.getLocalizedMessage(),npe);
		}
	}
	
	public static CacheDC getInstance(){
		if (instance==null){
			instance = new CacheDC();
		}
		return instance;
	}
	
	public List<Map<String, String>> getResults(DataChooserToValidate dctv){
		
		String name = dctv.getName();
		String activityId = dctv.getActivityId();
		Map<String,String> customKeys = dctv.getCustomKeys();
		Map<String,String> criteria = dctv.getCriteria();
		
		DcServletResultForActivityId servletResultForActivityId = get(activityId);
		// Returns null when no successful force validation stored records under this key;
		// CacheValidator treats null as no match.
		return servletResultForActivityId.get(name, criteria, customKeys);
	}
	
	public DcServletResultForActivityId get(String activityId){
		DcServletResultForActivityId hMap = cache.get(activityId);
		// Get-or-create: an unknown activity id gets a new empty container, so callers such as
		// ForceValidator can add to it directly.
		if (hMap==null){
			hMap=new DcServletResultForActivityId();
			cache.put(activityId, hMap);
			log.debug("Utworzylem kontener DataChooserow dla activityId:".concat(activityId));
		}
		return hMap;
	}
	
}
