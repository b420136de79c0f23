/*
 * Collects the eight settings of a changed domain configuration into audit parameters. format
 * copies each value from its fixed input key straight into the map under the toString() of the
 * matching AuditParamsNames constant, with no blank check or formatting. Unless an exception
 * occurs, the result therefore has eight keys in a fixed order, and a missing input becomes a null
 * value. Any exception is logged and an empty map is returned.
 */
package com.valdador.pwfl.audit.formatter;

import static com.valdador.pwfl.audit.util.AuditParamsNames.DOMAINBASESEARCH;
import static com.valdador.pwfl.audit.util.AuditParamsNames.DOMAINID;
import static com.valdador.pwfl.audit.util.AuditParamsNames.DOMAINNAME;
import static com.valdador.pwfl.audit.util.AuditParamsNames.DOMAINSERVER;
import static com.valdador.pwfl.audit.util.AuditParamsNames.DOMAINSERVERPORT;
import static com.valdador.pwfl.audit.util.AuditParamsNames.DOMAINSPNEGO;
import static com.valdador.pwfl.audit.util.AuditParamsNames.DOMAINUSER;
import static com.valdador.pwfl.audit.util.AuditParamsNames.USERNAMETEMPLATE;

import java.util.HashMap;
import java.util.LinkedHashMap;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ChangeDomainFormatter extends Formatter {

	/**
	 * Input key names looked up in the incoming map; renaming one here without changing the caller
	 * leaves that entry null.
	 */
	private final String domainIdKey = "domainId";
	private final String domainNameKey = "domainName";
	private final String domainServerKey = "domainServer";
	private final String domainServerPortKey = "domainServerPort";
	private final String domainUserKey = "domainUser";
	private final String domainBaseSearchKey = "domainBaseSearch";
	private final String usernameTemplateKey = "usernameTemplate";
	private final String domainSpnegoKey = "domainSpnego";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> parameters) {
		try {
			String domainId = parameters.get(domainIdKey);
			String domainName = parameters.get(domainNameKey);
			String domainServer = parameters.get(domainServerKey);
			String domainServerPort = parameters.get(domainServerPortKey);
			String domainUser = parameters.get(domainUserKey);
			String domainBaseSearch = parameters.get(domainBaseSearchKey);
			String usernameTemplate = parameters.get(usernameTemplateKey);
			String domainSpnego = parameters.get(domainSpnegoKey);

			// LinkedHashMap accepts null values and keeps insertion order, which is why absent
			// inputs still produce their key and the audit entries stay in this order.
			LinkedHashMap<String, String> auditParams = new LinkedHashMap<String, String>();
			auditParams.put(DOMAINID.toString(), domainId);
			auditParams.put(DOMAINNAME.toString(), domainName);
			auditParams.put(DOMAINSERVER.toString(), domainServer);
			auditParams.put(DOMAINSERVERPORT.toString(), domainServerPort);
			auditParams.put(DOMAINUSER.toString(), domainUser);
			auditParams.put(DOMAINBASESEARCH.toString(), domainBaseSearch);
			auditParams.put(USERNAMETEMPLATE.toString(), usernameTemplate);
			auditParams.put(DOMAINSPNEGO.toString(), domainSpnego);
			return auditParams;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<String, String>();
		}
	}

}
