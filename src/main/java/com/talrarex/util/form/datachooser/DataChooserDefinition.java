/*
 * Holds the configuration of a dictionary selector: the implementing class name, a display type,
 * criteria ids, semicolon-separated mapping strings, custom key names and values, column alignment
 * keys and values, and several flags. Setters mostly store the given arrays as they are, but
 * custom key values are URL-encoded on the way in. Two lookups parse the mapping strings again on
 * each call: one collects the entries flagged for checking, the other finds the id whose second
 * part matches a given name.
 */
package com.talrarex.util.form.datachooser;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Obiekt trzymający definicję
 * Selektora słownikowego
 */

public class DataChooserDefinition {
	
	
	/**
	 * Shared by all instances; it records encoding failures in the custom key values and lookups
	 * that find no matching mapping.
	 */
	public static Logger log = Logger.getLogger(DataChooserDefinition.class);
	
	private String sClassNameWithPackage;

	/**
	 * Known display types; setSType stores any string without comparing it to these.
	 */
	public final static String S_CHOOSER_TYPE_WINDOW = "window";
	public final static String S_CHOOSER_TYPE_COMBOBOX = "combobox";
	
	private String sType;
	public String getSClassNameWithPackage() {
		return sClassNameWithPackage;
	}

	private String[] sCriteriaIds;
	private String[] sMappings;

	private String[] sCustomKeys_Keys;

	private String[] sCustomKeys_Values;
	
	private boolean bForceSelection;
	
	private boolean bDisableKeyFilter;

	private boolean bGridEditor;
	
	/**
	 * Starts true, so a definition stays lazy unless setLazyInit(false) is called.
	 */
	private boolean lazyInit = true;
	
	private String[] sColumnTextAlign_Keys;
	private String[] sColumnTextAlign_Values;
	
	private String sDefaultColumnTextAlign = "center";
	

	
	public String[] getSCriteriaIds() {
		return sCriteriaIds;
	}

	public String[] getSMappings() {
		return sMappings;
	}

	public void setSClassNameWithPackage(String classNameWithPackage) {
		sClassNameWithPackage = classNameWithPackage;
	}

	public void setSCriteriaIds(String[] criteriaIds) {
		sCriteriaIds = criteriaIds;
	}

	public void setSMappings(String[] mappings) {
		sMappings = mappings;
	}

	public String[] getSCustomKeys_Keys() {
		return sCustomKeys_Keys;
	}

	public String[] getSCustomKeys_Values() {
		return sCustomKeys_Values;
	}

	public void setSCustomKeys_Keys(String[] customKeys_Keys) {
		sCustomKeys_Keys = customKeys_Keys;
	}

	public void setSCustomKeys_Values(String[] customKeys_Values) {
		
		try{
			
		
			//security check:
			for(int i=0; i<customKeys_Values.length; i++){
				
				// Each value is percent-encoded and then plus signs become spaces: "a b&c" encodes
				// to "a+b%26c" and is stored as "a b%26c".
				String value = URLEncoder.encode(customKeys_Values[i], "UTF8");
				value = value.replaceAll("[+]", " ");
				customKeys_Values[i] = value;
			}
			
		}catch (Exception e) {
			// If encoding throws (a null array, for one), the error is logged and the finally
			// block still stores the array as it is, so entries before the failing one stay
			// encoded and later ones stay raw.
			log.error(e.getMessage(),e);
			return;
		}finally{			
			sCustomKeys_Values = customKeys_Values;
		}		
	}

	public String getSType() {
		return sType;
	}

	public void setSType(String type) {
		sType = type;
	}

	public boolean isBForceSelection() {
		return bForceSelection;
	}
	
	public boolean isBDisableKeyFilter() {
		return bDisableKeyFilter;
	}

	public void setBForceSelection(boolean forceSelection) {
		bForceSelection = forceSelection;
	}
	
	public void setBDisableKeyFilter(boolean disableKeyFilter) {
		bDisableKeyFilter = disableKeyFilter;
	}
	
	
	public boolean isBGridEditor() {
		return bGridEditor;
	}


	public void setBGridEditor(boolean gridEditor) {
		bGridEditor = gridEditor;
	}
	
	public boolean isLazyInit(){
		return this.lazyInit;
	}

	/**
	 * @param sColumnTextAlign_Keys the sColumnTextAlign_Keys to set
	 */
	public void setSColumnTextAlign_Keys(String[] sColumnTextAlign_Keys) {
		this.sColumnTextAlign_Keys = sColumnTextAlign_Keys;
	}

	/**
	 * @return the sColumnTextAlign_Keys
	 */
	public String[] getSColumnTextAlign_Keys() {
		return sColumnTextAlign_Keys;
	}

	/**
	 * @param sColumnTextAlign_Values the sColumnTextAlign_Values to set
	 */
	public void setSColumnTextAlign_Values(String[] sColumnTextAlign_Values) {
		this.sColumnTextAlign_Values = sColumnTextAlign_Values;
	}

	/**
	 * @return the sColumnTextAlign_Values
	 */
	public String[] getSColumnTextAlign_Values() {
		return sColumnTextAlign_Values;
	}

	/**
	 * @param sDefaultColumnTextAlign the sDefaultColumnTextAlign to set
	 */
	public void setSDefaultColumnTextAlign(String sDefaultColumnTextAlign) {
		this.sDefaultColumnTextAlign = sDefaultColumnTextAlign;
	}

	/**
	 * @return the sDefaultColumnTextAlign
	 */
	public String getSDefaultColumnTextAlign() {
		return sDefaultColumnTextAlign;
	}
	
	public void setLazyInit(boolean lazyInit){
		this.lazyInit = lazyInit;
	}
	/**
	 * 
	 * Zwraca mapę mapowań oznaczonych jako "check" (czwarta część mapowania),
	 * z pierwszej części mapowania na drugą
	 * @param name nazwa komponentu (nieużywana)
	 * @return mapa mappingsId
	 */
	public Map<String, String> getMappingsIdToCheck(String name) {
		Map<String, String> mappingsId = new HashMap<String, String>();
		// Mappings must be set before calling, since a null array fails in this loop.
		for (String s : this.getSMappings()) {
			String[] maps = s.split(";");
			if (maps.length>3) {
				// "id;field;x;check" adds id -> field; entries with three or fewer parts are
				// skipped, and a repeated first part keeps the value from the last such entry.
				if (maps[3].equals("check")) {
					mappingsId.put(maps[0], maps[1]);
				}
			}
		}
		return mappingsId;
	}
	
	public String getNameMapId(String name) {
		for (String s : this.getSMappings()) {
			String[] maps = s.split(";");
			// Needs at least three parts, one fewer than the check lookup, and returns on the
			// first match: for the name "field", "id;field;x" yields "id".
			if (maps.length>2) {
				if (maps[1].equals(name)) {
					return maps[0];
				}
			}
		}
		// Reached only when no mapping matches; the caller gets null after the error is logged.
		log.error("W mapie nie ma podanego mappingu wskazuj\u0105ceggo " +
				"na sam DataChooser!");
		return null;
	}
}
