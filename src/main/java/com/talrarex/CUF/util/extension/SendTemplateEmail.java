/*
 * Builds e-mail messages from a UTF-8 template file by substituting @key@ placeholders, and sends
 * them through MailClient to a comma-separated list of addresses. The overloads taking process and
 * activity ids gather the activity's context variables from Shark and add optional custom
 * variables plus fixed keys such as a task link. They hand the resulting map to the
 * attachment-capable template Send. Each template Send reloads the mail configuration from
 * SystemProperties into the class's static fields and normalizes the flag values before calling
 * sendMail, which reads those fields, so sendMail relies on a preceding Send in the same flow. The
 * attachment variant also expands special tags into table headers and repeated table rows before
 * placeholder substitution.
 */
package com.talrarex.CUF.util.extension;

import com.talrarex.email.MailClient;
import com.talrarex.enhydra.shark.xpdl.elements.WorkflowProcessWrapper;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.Tools;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

public class SendTemplateEmail {
	public static Logger log = Logger.getLogger(SendTemplateEmail.class);

	/**
	 * Mail configuration filled by each template Send and read by sendMail; as static fields they
	 * are shared by every call of this class.
	 */
	private static String sSourceAddress;
	private static String sMailServer;
	private static String sSMTPMailServer;
	private static String sSMTPPortNo;
	private static String sSMTPUser;
	private static String sUser;
	private static String sUserPassword;
	private static String sSMTPAuth;
	private static String confEmail;
	private static String sUseSSL;
	private static String sUseSTARTTLS;
	
	/**
	 * Template markers: a sunTableHead element holds a process data field id, which is replaced by
	 * that field's name. A sunTableVar element holds a variable id whose ';'-separated value fills
	 * one table row per item.
	 */
	private static final String sunTblHdBeginTag = "<sunTableHead>";
	private static final String sunTblHdEndTag = "</sunTableHead>";
	private static final String sunTblVarBeginTag = "<sunTableVar>";
	private static final String sunTblVarEndTag = "</sunTableVar>";

	/**
	 * Delegates with no attachments and no custom variables; context and definition lookup
	 * failures propagate to the caller.
	 */
	public static void Send( String sEmails,
			String sTemplatePath, String sSubject, String activityId, String processId, SharkTransaction trans)
			throws Exception{
		SendTemplateEmail.Send(sEmails, sTemplatePath, sSubject, activityId,
				processId, trans, null);
	}

	/**
	 * Same as the full overload, with no custom variables.
	 */
	public static void Send( String sEmails,
			String sTemplatePath, String sSubject, String activityId, String processId, SharkTransaction trans, List<String> attachments)
			throws Exception {
		SendTemplateEmail.Send(sEmails, sTemplatePath, sSubject, activityId,
				processId, trans, attachments, null);
	}

	/**
	 * Collects placeholder values for one activity instance and sends through the
	 * attachment-capable template Send. Lookup exceptions are logged and rethrown, while mail
	 * failures are only logged inside that Send.
	 */
	public static void Send( String sEmails,
			String sTemplatePath, String sSubject, String activityId, String processId, SharkTransaction trans, List<String> attachments, Map<String, Object> customVariables)
			throws Exception {

		Map<String, Object> contextMap = null;
		try {
			contextMap = SharkClientFunctions.getActivityContextMap(trans, processId, activityId);
		} catch( Exception e ){
			log.error(e);
			throw e;
		}
		
		// Each context variable name becomes a key wrapped in '@', e.g. variable amount with value
		// 12 gives @amount@ -> "12". Null values map to an empty string, so the placeholder is
		// still cleared from the template.
		HashMap<String, String> map = new HashMap<String, String>();
		for ( String key : contextMap.keySet() ){
			if( contextMap.get(key) != null ){
				map.put( "@"+key+"@", contextMap.get(key).toString() );
			}else{
				map.put("@"+key+"@", "");
			}
		}
		
		// Custom variables are put after the context ones, so a custom entry with the same name
		// overrides the context value.
		if( customVariables != null ){
			for ( String key : customVariables.keySet() ){
				if( customVariables.get(key) != null ){
					map.put( "@"+key+"@", customVariables.get(key).toString() );
				}else{
					map.put("@"+key+"@", "");
				}
			}
		}


		Activity act = null;
		WorkflowProcess workflowProcess = null;
		try{
			// The activity definition is finally resolved through the process wrapper using the
			// definition id, replacing the value from getActivityDefinition; the process object is
			// kept for its name.
			act = SharkFunctions.getActivityDefinition(trans, processId, activityId);
			String activityDefId = Shark.getInstance().getAdminInterface().getAdminMisc().getActivityDefinitionId(trans, processId, activityId);
			workflowProcess = SharkFunctions.getWorkflowProcessById(trans, processId);
			WorkflowProcessWrapper workflowProcessWrapper = new WorkflowProcessWrapper(workflowProcess);
			act = workflowProcessWrapper.getActivity(activityDefId);
		}catch( BaseException e ){
			log.error(e);
			throw e;
		}

		// Fixed keys are put last and so override any variables named link, activityId, processId,
		// activityName or processName. The @processId@ and @activityId@ entries are later read
		// again by insertTables and by sendMail.
		String httpLink = SystemProperties.getString(DefinedSystemParameter.HTTPLINK);
		String link = httpLink + "/ProcesActivity.do?processKey=" + processId + "&activityId=" + activityId;
		link = "<A Href=" + link + ">Przejd\u017a do zadania</A>";
		map.put("@link@", link);
		map.put("@activityId@", activityId);
		map.put("@processId@", processId);
		map.put("@activityName@", act.getName());
		map.put("@processName@", workflowProcess.getName());

		try {
			SendTemplateEmail.Send(sEmails, sTemplatePath, sSubject, map,
					attachments);
		} catch( Exception e ){
			log.error(e);
			throw e;
		}

	}

	/**
	 * Sends without attachments or table expansion. Every exception, validation errors included,
	 * is caught and logged here, so callers never see one and cannot tell whether anything was
	 * sent.
	 */
	public static void Send( String sEmails,
			String sTemplatePath, String sSubject,
			HashMap<String, String> putInTemplateMap) {
		log
				.trace("******************** Send(sEmails="
						+ sEmails
						+ ", sTemplatePath="
						+ sTemplatePath
						+ ", HashMap<String, String>) **********************");

		File template = null;
		String messageBody = "";

		try {
			// Validation failures throw CUFException, which the final catch logs as a warning
			// rather than an error.
			if (Tools.isNullOrEmpty(sEmails)) {
				throw new CUFException(
						"Brak podanego parametru zawierajacego adresy e-mail");
			}
			if (Tools.isNullOrEmpty(sTemplatePath)) {
				throw new CUFException(
						"Brak parametru okreslajacego sciezke do szablonu e-mail");
			} else {
				template = new File(sTemplatePath);
				if (template == null || !template.exists()) {
					throw new CUFException(
							"Szablon wiadomosci e-mail nie istnieje w lokalizacji "
									+ sTemplatePath);
				}
			}

			if (sSubject == null) {
				sSubject = "";
			}

			// A read failure yields null, which is turned into an empty body so substitution and
			// sending still proceed.
			messageBody = getTemplateContentFromFile(sTemplatePath);
			log.info("Pobrano zawartosc szablonu z lokalizacji "
					+ sTemplatePath);
			if (messageBody == null) {
				messageBody = "";
			}

			sSourceAddress = SystemProperties
					.getString(com.valdador.pwfl.administration.configuration.DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SOURCEADDRESS);
			sMailServer = SystemProperties
					.getString(com.valdador.pwfl.administration.configuration.DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_MAILSERVER);
			sSMTPMailServer = SystemProperties
					.getString(com.valdador.pwfl.administration.configuration.DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SMTPMAILSERVER);
			// The port is read as a Long and turned into text. The flags are read as Boolean, so
			// their text is "true" or "false", which the checks below compare ignoring case.
			sSMTPPortNo = SystemProperties
					.getLong(com.valdador.pwfl.administration.configuration.DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SMTPPORTNO)
					.toString();
			sSMTPUser = SystemProperties
					.getString(com.valdador.pwfl.administration.configuration.DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SMTPUSER);
			sUser = SystemProperties
					.getString(com.valdador.pwfl.administration.configuration.DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_USER);
			sUserPassword = SystemProperties
					.getPassword(com.valdador.pwfl.administration.configuration.DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_USERPASSWORD);
			confEmail = SystemProperties
			.getString(com.valdador.pwfl.administration.configuration.DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_EMAIL);
			sSMTPAuth = SystemProperties
					.getBoolean(com.valdador.pwfl.administration.configuration.DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SMTPAUTH)
					.toString();
			sUseSSL = SystemProperties
					.getBoolean(com.valdador.pwfl.administration.configuration.DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_USESSL)
					.toString();
			sUseSTARTTLS = SystemProperties
					.getBoolean(com.valdador.pwfl.administration.configuration.DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_USESTARTTLS)
					.toString();

			// Sender address, both server names and the port are mandatory; without them no
			// message is attempted.
			if (Tools.isNullOrEmpty(sSourceAddress)
					|| Tools.isNullOrEmpty(sMailServer)
					|| Tools.isNullOrEmpty(sSMTPMailServer)
					|| Tools.isNullOrEmpty(sSMTPPortNo)) {
				throw new CUFException(
						"Nie podano wszystkich pararametrow w pliku konfiguracyjnym Shark. Brak mozliwosci wyslania maila");
			}

			// An auth flag that is empty or not true/false defaults to TRUE, and TRUE then demands
			// both an SMTP user and a password.
			if (Tools.isNullOrEmpty(sSMTPAuth)
					|| (!sSMTPAuth.equalsIgnoreCase("TRUE") && !sSMTPAuth
							.equalsIgnoreCase("FALSE"))) {
				sSMTPAuth = "TRUE";
			}

			if (sSMTPAuth.equalsIgnoreCase("TRUE")) {
				if (Tools.isNullOrEmpty(sSMTPUser)
						|| Tools.isNullOrEmpty(sUserPassword)) {
					throw new CUFException(
							"Nie podano wszystkich pararametrow odnosnie autoryzacji w pliku konfiguracyjnym Shark. Brak mozliwosci wyslania maila");
				}
			}

			// SSL and STARTTLS default to FALSE under the same rule.
			if (Tools.isNullOrEmpty(sUseSSL)
					|| (!sUseSSL.equalsIgnoreCase("TRUE") && !sUseSSL
							.equalsIgnoreCase("FALSE"))) {
				sUseSSL = "FALSE";
			}

			if (Tools.isNullOrEmpty(sUseSTARTTLS)
					|| (!sUseSTARTTLS.equalsIgnoreCase("TRUE") && !sUseSTARTTLS
							.equalsIgnoreCase("FALSE"))) {
				sUseSTARTTLS = "FALSE";
			}

			// Each key is used as a regular-expression pattern in replaceAll, while the value is
			// quoted and so inserted literally, including any $ or backslash. E.g. @amount@ ->
			// "12$" turns every @amount@ in the body and the subject into 12$.
			if (putInTemplateMap != null && putInTemplateMap.size() > 0) {
				Iterator<String> iter = putInTemplateMap.keySet().iterator();

				while (iter.hasNext()) {
					String key = iter.next();
					String value = putInTemplateMap.get(key);

					if (!Tools.isNullOrEmpty(key) && value != null) {
						messageBody = messageBody.replaceAll(key, Matcher.quoteReplacement(value));
						sSubject = sSubject.replaceAll(key, Matcher.quoteReplacement(value));
					}
				}
				log
						.info("Zakonczono mapowanie kluczy na wartosci w szablonie i temacie wiadomosci");
			} else {
				log.warn("Brak okreslonych mapowan zmiennych z szablonu na wartosci");
			}

			// Addresses are split on commas without trimming, and each part must split on '@' into
			// exactly two pieces. "x@y" passes; "a@b@c" gives three pieces and "a@" gives one
			// (trailing empty pieces are dropped), so both are skipped with a warning. Each valid
			// address gets its own message.
			String[] emailsTab = sEmails.split(",");

			for (String email : emailsTab) {
				if (email != null && email.split("@").length == 2) {
					log.info("Proba wyslania e-maila na adres " + email);
					sendMail( email, sSubject, messageBody);
				} else {
					log.warn("Niepoprawny format adresu e-mail " + email);
				}
			}

		} catch (CUFException e) {
			log.warn(e.getMessage());
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}
	

	public static void Send( String sEmails,
			String sTemplatePath, String sSubject,
			HashMap<String, String> putInTemplateMap, List<String> attachments) {
		log
				.trace("******************** Send(sEmails="
						+ sEmails
						+ ", sTemplatePath="
						+ sTemplatePath
						+ ", HashMap<String, String>) **********************");

		File template = null;
		String messageBody = "";

		try {
			if (Tools.isNullOrEmpty(sEmails)) {
				throw new CUFException(
						"Brak podanego parametru zawierajacego adresy e-mail");
			}
			if (Tools.isNullOrEmpty(sTemplatePath)) {
				throw new CUFException(
						"Brak parametru okreslajacego sciezke do szablonu e-mail");
			} else {
				template = new File(sTemplatePath);
				if (template == null || !template.exists()) {
					throw new CUFException(
							"Szablon wiadomosci e-mail nie istnieje w lokalizacji "
									+ sTemplatePath);
				}
			}

			if (sSubject == null) {
				sSubject = "";
			}

			messageBody = getTemplateContentFromFile(sTemplatePath);
			log.info("Pobrano zawartosc szablonu z lokalizacji "
					+ sTemplatePath);
			if (messageBody == null) {
				messageBody = "";
			}

			sSourceAddress = SystemProperties
					.getString(com.valdador.pwfl.administration.configuration.DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SOURCEADDRESS);
			sMailServer = SystemProperties
					.getString(com.valdador.pwfl.administration.configuration.DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_MAILSERVER);
			sSMTPMailServer = SystemProperties
					.getString(com.valdador.pwfl.administration.configuration.DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SMTPMAILSERVER);
			sSMTPPortNo = SystemProperties
					.getLong(com.valdador.pwfl.administration.configuration.DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SMTPPORTNO)
					.toString();
			sSMTPUser = SystemProperties
					.getString(com.valdador.pwfl.administration.configuration.DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SMTPUSER);
			sUser = SystemProperties
					.getString(com.valdador.pwfl.administration.configuration.DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_USER);
			sUserPassword = SystemProperties
					.getPassword(com.valdador.pwfl.administration.configuration.DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_USERPASSWORD);
			confEmail = SystemProperties
			.getString(com.valdador.pwfl.administration.configuration.DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_EMAIL);
			sSMTPAuth = SystemProperties
					.getBoolean(com.valdador.pwfl.administration.configuration.DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SMTPAUTH)
					.toString();
			sUseSSL = SystemProperties
					.getBoolean(com.valdador.pwfl.administration.configuration.DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_USESSL)
					.toString();
			
			sUseSTARTTLS = SystemProperties.getBoolean(com.valdador.pwfl.administration.configuration.DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_USESTARTTLS).toString();

			if (Tools.isNullOrEmpty(sSourceAddress)
					|| Tools.isNullOrEmpty(sMailServer)
					|| Tools.isNullOrEmpty(sSMTPMailServer)
					|| Tools.isNullOrEmpty(sSMTPPortNo)) {
				throw new CUFException(
						"Nie podano wszystkich pararametrow w pliku konfiguracyjnym Shark. Brak mozliwosci wyslania maila");
			}

			if (Tools.isNullOrEmpty(sSMTPAuth)
					|| (!sSMTPAuth.equalsIgnoreCase("TRUE") && !sSMTPAuth
							.equalsIgnoreCase("FALSE"))) {
				sSMTPAuth = "TRUE";
			}

			if (sSMTPAuth.equalsIgnoreCase("TRUE")) {
				if (Tools.isNullOrEmpty(sSMTPUser)
						|| Tools.isNullOrEmpty(sUserPassword)) {
					throw new CUFException(
							"Nie podano wszystkich pararametrow odnosnie autoryzacji w pliku konfiguracyjnym Shark. Brak mozliwosci wyslania maila");
				}
			}

			if (Tools.isNullOrEmpty(sUseSSL)
					|| (!sUseSSL.equalsIgnoreCase("TRUE") && !sUseSSL
							.equalsIgnoreCase("FALSE"))) {
				sUseSSL = "FALSE";
			}

			if (Tools.isNullOrEmpty(sUseSTARTTLS)
					|| (!sUseSTARTTLS.equalsIgnoreCase("TRUE") && !sUseSTARTTLS
							.equalsIgnoreCase("FALSE"))) {
				sUseSTARTTLS = "FALSE";
			}

			// Tables are expanded before the placeholder pass so that ';'-joined values are split
			// across rows through the sunTableVar tags. The pass afterwards fills the remaining
			// @key@ placeholders, including those copied into each generated row.
			messageBody = insertTables( messageBody, putInTemplateMap);
			
			if (putInTemplateMap != null && putInTemplateMap.size() > 0) {
				Iterator<String> iter = putInTemplateMap.keySet().iterator();

				while (iter.hasNext()) {
					String key = iter.next();
					String value = putInTemplateMap.get(key);

					if (!Tools.isNullOrEmpty(key) && value != null) {
						messageBody = messageBody.replaceAll(key, Matcher.quoteReplacement(value));
						sSubject = sSubject.replaceAll(key, Matcher.quoteReplacement(value));
					}
				}
				log
						.info("Zakonczono mapowanie kluczy na wartosci w szablonie i temacie wiadomosci");
			} else {
				log.warn("Brak okreslonych mapowan zmiennych z szablonu na wartosci");
			}

			// Same address rule as the variant without attachments; every valid address is sent
			// the same body and attachments.
			String[] emailsTab = sEmails.split(",");

			for (String email : emailsTab) {
				if (email != null && email.split("@").length == 2) {
					log.info("Proba wyslania e-maila na adres " + email);
					sendMail( email, sSubject, messageBody, attachments, putInTemplateMap);
				} else {
					log.warn("Niepoprawny format adresu e-mail " + email);
				}
			}

		} catch (CUFException e) {
			log.warn(e.getMessage());
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}
	
	// Replaces table header tags with variable names, then expands table rows
	// holding variable tags into one row per ';'-separated value.
	private static String insertTables( String messageBody,
			HashMap<String, String> putInTemplateMap ){

		Object[] tag = null;
		
		// The first header tag in the body is replaced on each pass until none remain. Its content
		// is a data field id of the process named by @processId@, so the map must hold that key
		// when header tags exist.
		while ( (tag = findTag(messageBody, sunTblHdBeginTag, sunTblHdEndTag)).length > 1) {
			String pid = putInTemplateMap.get("@processId@");
			String aid = putInTemplateMap.get("@activityId@");
			
			tag[0] = getVarName(tag[0].toString(), pid, aid);
			messageBody = replaceHeader( tag, messageBody);
		}

		// Positions of each closing table tag. The list is recomputed after every pass because row
		// expansion changes the body length and shifts later positions, while t counts the tables
		// already handled.
		List<Integer> tabs = findTables( messageBody);
		for( int t = 0; t < tabs.size(); tabs = findTables( messageBody), t++ ){
			Integer currTab = tabs.get(t);
			int rows = 0;
			int trSt = -1;
			int trEnd = -1;
			int pos = 0;
			Map<String, String[]> vals = new HashMap<String, String[]>();
			String tr = null;
			
			// Scans variable tags from pos onward while they lie before the current table's
			// closing tag. The first tag found fixes the row template: from the last "<tr" before
			// it to the following "</tr>", where the +5 is the length of "</tr>".
			while ( (tag = findTag(messageBody.substring(pos), sunTblVarBeginTag, sunTblVarEndTag)).length > 1 &&
							currTab >= pos + (Integer)tag[1]) {
				if( tr == null ){
					trSt = messageBody.substring(0, (Integer)tag[1]).lastIndexOf("<tr");
					trEnd = messageBody.substring((Integer)tag[1]).indexOf("</tr>")+5;
					tr = messageBody.substring(trSt, (Integer)tag[1]+trEnd);
				}
				
				String id = tag[0].toString();
				
				String sVal = putInTemplateMap.get("@"+id+"@");
			
				// pos moves past the closing tag so the next findTag starts after it. An empty
				// value skips the variable, leaving its tag text in the generated rows, while a
				// missing map entry stops the scan for this table.
				pos += (Integer)tag[2];
				if( sVal != null ){
					if( sVal.isEmpty() ){
						continue;
					}
					// rows becomes the length of the longest list, so "a;b;c" and "1;2" give three
					// rows.
					String[] val = sVal.split(";");
					vals.put(id, val);
					
					if (val.length > rows) {
						rows = val.length;
					}
				} else {
					break;
				}
			}
			
			// The row template is copied once per row, and each variable tag takes the i-th item
			// or an empty string when its list is shorter. With "a;b;c" and "1;2", the third row
			// gets c and an empty cell. The original row is then replaced by the joined copies, so
			// with zero rows it is removed.
			if( tr != null ){
				String sRows = "";
				for( int i = 0; i < rows; i++ ){
					String tri = tr.substring(0);
					for( String key : vals.keySet() ){
						String[] val = vals.get(key);
						if( val.length > i ){
							tri = tri.replaceAll(sunTblVarBeginTag+key+sunTblVarEndTag, Matcher.quoteReplacement(val[i]));
						}else{
							tri = tri.replaceAll(sunTblVarBeginTag+key+sunTblVarEndTag, "");
						}
					}
					
					sRows += tri;
				}
				
				messageBody = messageBody.replace(tr, sRows);
			}
		}
		
		return messageBody;
	}
	
	private static List<Integer> findTables( String messageBody ){
		List<Integer> tabs = new ArrayList<Integer>();
		
		// Each match is recorded and the search resumes 7 characters on, inside the found tag, so
		// the same tag is not matched twice.
		for( int pos = 0; (pos = messageBody.indexOf("</table>", pos)) > 0; pos += 7 ){
			tabs.add(pos);
		}
		
		return tabs;
	}
	
	/**
	 * Looks up the process definition by process id and returns the name of the data field whose
	 * id is the header tag content.
	 */
	private static String getVarName( String id, String pid, String aid ){
		WorkflowProcess wp = SharkFunctions.getWorkflowProcessById(pid);
		DataField df = wp.getDataField(id);
		return df.getName();
	}
	
	/**
	 * Splices tag[0] in place of the whole tag, from start index tag[1] to end index tag[2]. E.g.
	 * "x<sunTableHead>f1</sunTableHead>y" with name Amount becomes "xAmounty".
	 */
	private static String replaceHeader( Object[] tag, String messageBody ){
		String before = messageBody.substring(0, (Integer)tag[1]);
		String val = tag[0].toString();
		String after = messageBody.substring((Integer)tag[2]);
		
		messageBody = before + val + after;
		return messageBody;
	}
	
	// Returns { -1 } when the tag is absent, otherwise { content, start, end after closing tag }.
	private static Object[] findTag( String str, String sTag, String eTag ){
		int st = str.indexOf(sTag);
		if( st == -1 ){
			Object[] ret = { -1 };
			return ret;
		}
		
		// The end tag is searched only after the start tag. E.g. in
		// "ab<sunTableVar>x</sunTableVar>", st is 2, the content is "x" and the end index is
		// 2+13+1+14 = 30.
		int end = str.substring(st+sTag.length()).indexOf(eTag);
		String val = str.substring(st+sTag.length(), st+sTag.length()+end);
		Object[] ret = { val, st, st+sTag.length()+end+eTag.length() };
		
		return ret;
	}

	/**
	 * Reads the file as UTF-8 line by line and appends the system line separator after every line,
	 * the last one included; an empty file gives "". Any read error is logged and null is
	 * returned.
	 */
	private static String getTemplateContentFromFile(String sTemplatePath) {

		log.trace("************ getTemplateContentFromFile(sTemplatePath="
				+ sTemplatePath + ") ************");

		String sTemplateContent = null;

		FileInputStream fis = null;
		String enter = System.getProperty("line.separator");
		try {
			StringBuilder sbEmailContent = new StringBuilder();
			fis = new FileInputStream(sTemplatePath);
			BufferedInputStream bis = new BufferedInputStream(fis);

			BufferedReader d = new BufferedReader(new InputStreamReader(bis,
					"UTF8"));
			String sLine = null;

			while ((sLine = d.readLine()) != null) {
				sbEmailContent.append(sLine).append(enter);
			}
			if (sbEmailContent != null) {
				sTemplateContent = sbEmailContent.toString();
			}

		} catch (Exception e) {
			log.error(e.getMessage(), e);
		} finally {
			try {
				// Closing the underlying file stream releases the file handle that the buffered
				// reader chain wraps.
				if (fis != null) {
					fis.close();
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}

		return sTemplateContent;
	}

	/**
	 * Uses the static configuration last loaded by Send. A send failure is logged and not
	 * rethrown, so the address loop in Send goes on with the next recipient.
	 */
	private static void sendMail( String sEmail, String sSubject,
			String sContent) {

		log
				.trace("*************** sendMail(sEmail=" + sEmail
						+ ", sSubject=" + sSubject + ", sContent) ***************");

		try {
			MailClient oMailClient = new MailClient(sUser, sSMTPUser,
					sUserPassword, sMailServer, sSMTPMailServer,
					sSMTPPortNo, sSMTPAuth, false, confEmail,
					sUseSSL, sUseSTARTTLS);
			oMailClient.sendMessage( sEmail, sSubject, sContent, true);
		} catch (Exception e) {
			log.warn("Nie udalo sie wyslac wiadomosci na adres " + sEmail);
			log.error(e.getMessage(), e);
		}
	}


	/**
	 * Same failure handling as the plain sendMail, with attachments and ids added to the message.
	 */
	private static void sendMail( String sEmail, String sSubject,
			String sContent, List<String> files, Map<String, String> putInTemplateMap) {

		log
				.trace("*************** sendMail(sEmail=" + sEmail
						+ ", sSubject=" + sSubject + ", sContent) ***************");

		try {
			MailClient oMailClient = new MailClient(sUser, sSMTPUser,
					sUserPassword, sMailServer, sSMTPMailServer,
					sSMTPPortNo, sSMTPAuth, false, confEmail,
					sUseSSL, sUseSTARTTLS);
			
			String[] fileNames = {};
			String[] filePaths = {};
			
			// Backslashes in each path become forward slashes, doubled ones first so they collapse
			// to a single slash. The file name is the text after the last slash, or the whole path
			// when there is none. E.g. C:\docs\a.pdf gives path C:/docs/a.pdf and name a.pdf, and
			// both arrays stay aligned by index.
			if( files != null ){
				int filesCount = files.size();
				fileNames = new String[filesCount];
				filePaths = new String[filesCount];
				
				for( int i = 0; i < filesCount; i++ ){
					String fp = files.get(i);
					fp = fp.replace("\\\\", "/");
					fp = fp.replace("\\", "/");
					
					int l = fp.lastIndexOf("/");
					String fn = fp.substring(l+1);
					
					fileNames[i] = fn;
					filePaths[i] = fp;
				}
			}
			
			// The map only supplies the process and activity ids; a missing entry passes null to
			// the client.
			if( putInTemplateMap != null ){
				oMailClient.setProcessId(putInTemplateMap.get("@processId@"));
				oMailClient.setActivityId(putInTemplateMap.get("@activityId@"));
			}
			oMailClient.sendMessage(sEmail, sSubject, sContent, filePaths, fileNames, true);
		} catch (Exception e) {
			log.warn("Nie udalo sie wyslac wiadomosci na adres " + sEmail);
			log.error(e.getMessage(), e);
		}
	}

}
