package com.talrarex.util.dcValidator.CacheValidator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Per-activity store of servlet row lists, keyed by DC name, criteria and custom keys.
 */
public class DcServletResultForActivityId {
	
	private Map<String,List<Map<String,String>>> activityIdDCs = new HashMap<String, List<Map<String,String>>>();
	private static Logger log = Logger.getLogger(DcServletResultForActivityId.class);
	public DcServletResultForActivityId(){
	
	}
	
	/**
	 * Dodaje do cache wyniki servletu DataChoosera pod kluczem zbudowanym
	 * z nazwy DC, kryteriow i kluczy dodatkowych.
	 */
	public void add(String DcName, Map<String,String> mCriteria, Map<String,String> mCustomKeys, List<Map<String,String>> resultMap){
		
		String key = buildKey(DcName, mCriteria, mCustomKeys);
		
		
		// The first add stores the caller's list itself, and later adds append to it. Repeated
		// adds under one key therefore repeat rows and grow the caller's list.
		List<Map<String,String>> lista = activityIdDCs.get(key);
		if(lista==null){
			lista = resultMap;
		}else{
			lista.addAll(resultMap);
		}
		activityIdDCs.put(key,lista);
		log.debug("Dodano do cache mape o kluczu: ".concat(key));
		log.debug("Lista zawiera : ".concat(String.valueOf(lista.size())).concat(" elementow."));
        
	}
	
	public List<Map<String,String>> get(String DcName, Map<String,String> mCriteria, Map<String,String> mCustomKeys){
		String key = buildKey(DcName, mCriteria, mCustomKeys);
		log.debug("Przeszukuje cache dla klucza: ".concat(key));
		return(activityIdDCs.get(key));
	}
	
	/**
	 * Only map values are joined, never their keys, each prefixed with its length and ":". For name
	 * "dc1", criteria values "x" and "y" and no custom keys, the key is "dc1_1:x1:y_". Value order
	 * follows the map's iteration order.
	 */
	private String buildKey(String DcName, Map<String,String> mCriteria, Map<String,String> mCustomKeys){
		
		String sCriteria = getAsString(mCriteria, DcName);
		String sCustomKeys = getAsString(mCustomKeys, DcName);
		
		String key = DcName;
		key=key.concat("_");
		key=key.concat(sCriteria);
		key=key.concat("_");
		key=key.concat(sCustomKeys);
		
		return key;
	}
	
	
	// Skleja wartosci mapy, pomijajac zapytanie DC i wartosc samego DC
	private String getAsString(Map<String,String> toParse, String dcName){
		
		String result="";
		
		
		for(Map.Entry<String,String> element:toParse.entrySet()){
			// Skipping the query parameter and the DC's own entry keeps the key independent of the
			// entered value. A null value in the map throws NullPointerException.
			if(!(element.getKey().equals("GetDataChooserContentServlet_parameter_query") || element.getKey().equals(dcName))){
				result=result.concat(String.valueOf(element.getValue().length())).concat(":").concat(element.getValue());
			}
		}
		
		return result;
	}
	
}
