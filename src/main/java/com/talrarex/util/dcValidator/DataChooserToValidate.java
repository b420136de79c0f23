/*
 * Holds one data chooser's state as sent by the client in JSON, for the validators in this
 * package. The JSON constructor copies the scalar fields and then fills three maps: criteria from
 * key/value objects, mappings keyed by mappingId, and customKeys from two parallel arrays whose
 * values are URL-decoded. The no-argument constructor and the setters build the same state by
 * hand.
 */
package com.talrarex.util.dcValidator;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class DataChooserToValidate
{
	private static Logger log = Logger.getLogger(DataChooserToValidate.class);
	String name;
	String value;
	String servlet;
	//mapa par klucz:wartosc z opcji DC
	Map<String, String> criteria;
	//mapa par nazwa:obiekt Mapping(z mappingId, elementId, wartoscMapowania)
	Map<String, Mapping> mappings;
	//mapa niestandardowych kluczy dostepnych w mapowaniach
	Map<String, String> customKeys;
	//nazwa i id rootMappingu
	String rootMapping;
	//numer wiersza tabeli dynamicznej
	String rowNr;
	//id aktywnosci
	String activityId;
	
	//tytul seta zmiennych
	private String variableSetTitle;
	
	//id procesu
	String processId;

	public String getProcessId() {
		return processId;
	}

	public void setProcessId(String processId) {
		this.processId = processId;
	}

	public DataChooserToValidate(){
		
	}
	
	//konstruktor - tworzy obiekt na podstawie obiektu json
	public DataChooserToValidate(JsonObject obj){
		// Every member read here except variableSetTitle and rootMapping must be present, since
		// get returns null for an absent member and the following getAsString or getAsJsonArray
		// call then fails.
		log.debug(obj.get("name").getAsString());
		this.name = obj.get("name").getAsString();
		this.servlet = obj.get("servlet").getAsString();
		this.value = obj.get("value").getAsString();
		activityId = obj.get("activityId").getAsString();
                processId = obj.get("processId").getAsString();
                
                // Tytul tablicy/formularza dynamicznego
                JsonElement variableSetTitle = obj.get("variableSetTitle");
                // An absent title leaves the field null, which makes isVariableSetDC false.
                if(variableSetTitle != null) {
                    this.variableSetTitle = variableSetTitle.getAsString();
                }
		//rootMappingId i rootMappingValue beda zawsze takie same, wiec nie trzeba uchwycic ich z jsona
		try{
			// A missing or unreadable rootMapping is only logged at debug level and leaves the
			// field null.
			this.rootMapping = obj.get("rootMapping").getAsString();
		}catch(Exception e)
		{
			log.debug("NIE DZIALA kurcze");
		}
		this.rowNr = obj.get("rowNr").getAsString();
		
		//kryteria DC
		this.criteria = new HashMap<String, String>();
		JsonArray criteria = obj.get("criteria").getAsJsonArray();
		for (JsonElement jsonElement : criteria) {
			JsonObject jsonObject = jsonElement.getAsJsonObject();
			String key = jsonObject.get("key").getAsString();
			// Values go through getNullSafeString, so a JSON null becomes ""; a repeated key keeps
			// the last value.
			String value = getNullSafeString(jsonObject.get("value"));
			this.criteria.put(key, value);
		}
		
		//mapowania DC
		this.mappings = new HashMap<String, Mapping>();
		JsonArray mappings = obj.get("mappings").getAsJsonArray();
		for (JsonElement jsonElement : mappings) {
			JsonObject jsonObject = jsonElement.getAsJsonObject();
			String mappingId = jsonObject.get("mappingId").getAsString();
			String value = getNullSafeString(jsonObject.get("value"));
			String elementId = jsonObject.get("elementId").getAsString();
			// A duplicate mappingId replaces the earlier Mapping.
			this.mappings.put(mappingId, new Mapping(mappingId, elementId, value));
		}
		
		//klucze DC
		this.customKeys = new HashMap<String, String>();
		// Both members must be JSON arrays for these casts to succeed. Values are paired with keys
		// by index, so the values array must be at least as long as the keys array.
		JsonArray customKeysKeys = (JsonArray) obj.get("customKeys_Keys");
		JsonArray customKeysValues = (JsonArray) obj.get("customKeys_Values");
		for (int i = 0; i < customKeysKeys.size(); i++) {
			String key = customKeysKeys.get(i).getAsString();
			String value = getNullSafeString(customKeysValues.get(i));
			try {
				// Each value is URL-decoded, so "a%20b+c" becomes "a b c"; if the charset name
				// were rejected, the error is logged and the raw value is stored.
				value = URLDecoder.decode(value, "UTF8");
			} catch (UnsupportedEncodingException e) {
				log.error(e.getLocalizedMessage(), e);
			}
			this.customKeys.put(key, value);
		}
		
	}
	
	//w jsonie wartosci puste przyjmuja wartosc "null" - zamieniamy to na stringa pustego
	private String getNullSafeString(JsonElement element) {
		// Only a JSON null becomes ""; the element itself must be non-null.
		return element.isJsonNull() ? "" : element.getAsString();
	}
	
	/**
	 * Both root mapping getters read the single rootMapping field.
	 */
	public String getRootMappingId(){
		return this.rootMapping;
	}
	public String getRootMappingValue(){
		return this.rootMapping;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	
	public String getActivityId() {
		return activityId;
	}

	public void setActivityId(String activityId) {
		this.activityId = activityId;
	}

	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public String getServlet() {
		return servlet;
	}
	public void setServlet(String servlet) {
		this.servlet = servlet;
	}
	public Map<String, String> getCriteria() {
		return criteria;
	}
	public void setCriteria(Map<String, String> criteria) {
		this.criteria = criteria;
	}
	public Map<String, Mapping> getMappings() {
		return mappings;
	}
	public void setMappings(Map<String, Mapping> mappings) {
		this.mappings = mappings;
	}
	public Map<String, String> getCustomKeys() {
		return customKeys;
	}
	public void setCustomKeys(Map<String, String> customKeys) {
		this.customKeys = customKeys;
	}
	public String getRootMapping() {
		return rootMapping;
	}
	public void setRootMapping(String rootMapping) {
		this.rootMapping = rootMapping;
	}
	public String getRowNr() {
		return rowNr;
	}
	public void setRowNr(String rowNr) {
		this.rowNr = rowNr;
	}

    public String getVariableSetTitle() {
        return variableSetTitle;
    }

    public void setVariableSetTitle(String variableSetTitle) {
        this.variableSetTitle = variableSetTitle;
    }
        
    /**
     * True only when a title was supplied and rowNr holds non-whitespace text.
     */
    public boolean isVariableSetDC() {
        return getVariableSetTitle() != null && StringUtils.isNotBlank(getRowNr());
    }
}
