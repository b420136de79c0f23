/*
 * Builds a readable tree of the differences between two versions of one XPDL package, as plain
 * text, as HTML or written to a file. Both packages are looked up by id and version, and a root
 * node labelled with localized messages is created. Pack fills in the differences below that root,
 * and DifferencesTree turns the result into a string. Whenever either package cannot be found, the
 * result is an empty string and a warning is logged.
 */
package com.valdador.pwfl.workflow.xpdl;

import com.talrarex.i18n.I18N;
import com.talrarex.util.XpdlPackageManager;

import java.io.PrintWriter;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.xpdl.elements.Package;

public class XpdlDifferences {

    /**
     * Source of the localized "Pakiet" and "Wersje" labels used in the root node; each constructor
     * sets it.
     */
    private I18N oMessage;
    private static Logger log = Logger.getLogger(XpdlDifferences.class);

	/**
	 * Konstruktor klasy XpdlDifferences - tworzy obiekt z podanymi komunikatami
	 */
	public XpdlDifferences(I18N oMessage){
		this.oMessage = oMessage;
	}
	
	/**
	 * Konstruktor klasy XpdlDifferences - tworzy obiekt z podanym językiem
	 * lub domyślnym, gdy język jest pusty
	 */
	public XpdlDifferences(String language){
		// A null or empty language falls back to the default I18N, because StringUtils.isEmpty
		// covers both cases.
		if(!StringUtils.isEmpty(language)){
			Locale locale = new Locale(language);
			oMessage = new I18N(locale);	
		}else{
			oMessage = new I18N();
		}
	}

    /**
     * Tworzy napisowa postać drzewa rozbieżności 
     * @param sPackageId
     * @param sBasePackageVersion
     * @param sNewPackageVersion
     */
    public String getAllXpdlDifferences(String sPackageId, String sBasePackageVersion, String sNewPackageVersion) {
        Package basePackage = XpdlPackageManager.getInstance().getPackage(sPackageId, sBasePackageVersion);
        Package newPackage = XpdlPackageManager.getInstance().getPackage(sPackageId, sNewPackageVersion);
        // If either lookup returns null, the overload below logs a warning and returns an empty
        // string.
        return getAllXpdlDifferences(basePackage, newPackage);
    }
	
    
    public String getAllXpdlDifferences(Package basePackage, Package newPackage){
    	String changes = new String();
        if ((basePackage != null) && (newPackage != null)) {
        	String msg1 = oMessage.getString("Pakiet");
        	String msg2 = oMessage.getString("Wersje");
            // The label uses the packages' internal versions, for example "<Pakiet>: 'P'.
            // <Wersje>: 2 & 5" for package P compared in versions 2 and 5.
            DifferencesNode<String> root = new DifferencesNode<String>(null,(msg1 + ": '" + basePackage.getId() + "'. " + msg2 + ": " + basePackage.getInternalVersion() + " & " + newPackage.getInternalVersion()));
            Pack allDifferences = new Pack(basePackage, newPackage, root, oMessage);
            DifferencesTree<String> drzewo = new DifferencesTree<String>(allDifferences.getRoot());
            changes = drzewo.getTree();
        } else {
            log.warn("Brak jednego z pakiet\u00f3w lub obu!!");
        }
        return changes;
    }

    /**
     * Zapisujemy napisowa postać drzewa rozbieżności
     * @param sPackageId
     * @param sBasePackageVersion
     * @param sNewPackageVersion
     * @param sPath
     */
    public void allXpdlDifferencesToFile(String sPackageId, String sBasePackageVersion, String sNewPackageVersion, String sPath) {
    	// When a package is missing, changes is empty, but the file still gets its header and
    	// footer lines.
    	String changes = getAllXpdlDifferences(sPackageId, sBasePackageVersion, sNewPackageVersion);
		try {
			// PrintWriter(String) creates the file or truncates an existing one, and throws
			// FileNotFoundException if the path cannot be opened.
			PrintWriter file = new PrintWriter(sPath);
			file.println("---### ZMIANY POMI\u0118DZY MAPAMI DLA PAKIETU '" + sPackageId + "' W WERSJACH " + sBasePackageVersion + " i " + sNewPackageVersion + " ###---");
			log.debug(changes);
			file.println(changes);
			file.print("---### ZAKO\u0143CZONO POR\u00d3WNYWANIE ###---");
			file.close();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// Any failure is rethrown unchecked, so the caller sees it instead of only a log
			// entry.
			throw new IllegalStateException(e.getMessage(), e);
		}
    }
    
    
    /**
     * Tworzy napisowa postać drzewa rozbieżności ze znacznikami wysiwetlania html
     * @param sPackageId
     * @param sBasePackageVersion
     * @param sNewPackageVersion
     */
    public String getAllXpdlDifferencesHtml(String sPackageId, String sBasePackageVersion, String sNewPackageVersion) {
    	String changes = new String();
        Package basePackage = XpdlPackageManager.getInstance().getPackage(sPackageId, sBasePackageVersion);
        Package newPackage = XpdlPackageManager.getInstance().getPackage(sPackageId, sNewPackageVersion);
        if ((basePackage != null) && (newPackage != null)) {
        	String msg1 = oMessage.getString("Pakiet");
        	String msg2 = oMessage.getString("Wersje");
            // Unlike the plain-text variant, this label shows the version strings the caller
            // passed, not the internal versions.
            DifferencesNode<String> root = new DifferencesNode<String>(null,(msg1 + ": '" + basePackage.getId() + "'. " + msg2 + ": " + sBasePackageVersion + " & " + sNewPackageVersion));
            Pack allDifferences = new Pack(basePackage, newPackage, root, oMessage);
            DifferencesTree<String> drzewo = new DifferencesTree<String>(allDifferences.getRoot());
            // If nothing was added below the root, the method returns an empty string instead of
            // an HTML tree with only a header.
            if (!drzewo.getRoot().getChildren().isEmpty()) {
            	changes = drzewo.getTreeHtml();
            }
        } else {
            log.warn("Brak jednego z pakiet\u00f3w lub obu!!");
        }
		return changes;
    }
}
