/*
 * Reads the classpath file accepted-params.xml and returns, for one audit event type, the
 * parameter names that event may carry, in document order. The file is parsed anew on every call.
 * AuditDetails uses the returned list as its whitelist.
 */
package com.valdador.pwfl.audit.detail;

import com.valdador.pwfl.audit.form.AuditDetailsParamsHandler;
import com.valdador.pwfl.audit.util.AuditTools;
import com.valdador.pwfl.audit.util.AuditTypes;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Klasa zarządzająca parametrami audytu możliwymi do wystąpienia w poszczególnych
 * typach audytowalnych zdarzeń. Parametry są przechowywane w pliku accepted-params.xml
 * 
 */
public class AuditDetailsParams implements AuditDetailsParamsHandler {

	public static Logger log = Logger.getLogger(AuditDetailsParams.class);
	
	/**
	 * Metoda zwraca listę parametrów dla wskazanego typu zdarzenia. 
	 * 
	 * @param auditType Typ audytowanego zdarzenia
	 * @return Lista parametrów przechowywana w pliku accepted-params.xml
	 */
	@Override
	public List<String> getAcceptedParams(AuditTypes auditType) {

		InputStream is = null;
		Document doc = null;
		List<String> acceptedParams = null;
		try {
			
			acceptedParams = new ArrayList<String>();
			
			is = this.getClass().getResourceAsStream("accepted-params.xml");
			// The resource name is relative, so it resolves inside this class's package. The
			// stream is closed in the finally block whether or not parsing succeeds.
			doc = AuditTools.getXMLFromInputStream(is);
			
			doc.normalize ();
			// Searches the whole document for elements whose tag equals auditType.toString(); only
			// the first match is used.
			NodeList auditTypeList = doc.getElementsByTagName(auditType.toString());
			
			if (auditTypeList != null && auditTypeList.getLength() > 0) {
				Element auditTypeEl = (Element) auditTypeList.item(0);
			
				// PARAM_ID elements are matched at any depth below the type element. Blank texts
				// are skipped, and duplicate names are kept.
				NodeList auditParamsList =  auditTypeEl.getElementsByTagName("PARAM_ID");
				if (auditParamsList != null && auditParamsList.getLength() > 0) {
					for (int i=0; i<auditParamsList.getLength(); i++) {
						String auditParamId = auditParamsList.item(i).getTextContent();
						if (!StringUtils.isBlank(auditParamId)) {
							acceptedParams.add(auditParamId);
						}
					}
				}
			}
			
		} catch (Exception e) {
			// Any failure, including a parse error, is logged and yields an empty list, so that
			// event type keeps no parameters.
			log.error(e.getMessage(), e);
			return new ArrayList<String>();
		} finally {
		    try {
		    	if (is != null) {
		    		is.close();
		    	}
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			}
		}
		
		return acceptedParams;
	}
}
