/*
 * Sends a notification email for a workflow process. It reads the five tool-agent parameters,
 * loads the process and its context, and, if asked, collects the process documents as attachments.
 * It then parses the JSON receiver list and fills the subject and an HTML template file by
 * replacing @name@ placeholders with process data, user full names, task performers, links and
 * context variables; values placed into the HTML body are escaped. Each receiver is resolved to a
 * Spring Receiver bean by type and sent to in list order, with an audit entry per success. At the
 * first failure, the remaining receivers are audited together and the exception is rethrown.
 */
package com.valdador.cuf.automatictask.mail;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.email.AuditEmail;
import com.talrarex.util.SharkFunctions;
import com.valdador.cuf.automatictask.mail.receivers.Receiver;
import com.valdador.pwfl.administration.system.SystemPropertiesHelper;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityEntity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.ActivityState;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.variable.format.ValueFormatter;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

public class SendMail {

	private static Logger log = Logger.getLogger(SendMail.class);

	/**
	 * Fetched once, when the class is initialised, and used by getLinks to build the base URL of
	 * every link.
	 */
	private static SystemPropertiesHelper systemPropertiesHelper = SpringContext.getBean(SystemPropertiesHelper.class);

	/**
	 * 
	 * @param Subject              - tytul wiadomości email
	 * @param Content              - ścieżka do szablonu HTML z treścią wiadomości
	 *                             email
	 * @param receivers            - lista odbiorców w formacie JSON (typ i wartość
	 *                             każdego odbiorcy)
	 * @param AttachmentDocuments  - czy dołączyć dokumenty z procesu (true/false)
	 * @param Process              - identyfikator procesu, z którego pobierane są
	 *                             dane
	 */
	@Deprecated(since = "4.2", forRemoval = true)
	public static void execute(AppParameter Subject, AppParameter Content, AppParameter receivers,
			AppParameter AttachmentDocuments, AppParameter Process) throws Exception {
		// Taken once before any work, so every audit entry written by this call carries the same
		// start time.
		Date sendingStarted = new Date();

		String sSubject = Subject.the_value.toString();
		String sTemplate = Content.the_value.toString();
		String sJson = receivers.the_value.toString();
		// Boolean.valueOf gives true only for "true" in any letter case; any other text turns
		// attachments off.
		Boolean bAttachments = Boolean.valueOf(AttachmentDocuments.the_value.toString());
		String sProcessId = Process.the_value.toString();

		com.valdador.pwfl.workflow.process.Process process;
		ProcessService processService = ServiceFactory.getProcessService();
		process = processService.getProcess(sProcessId, "processDefinition");
		// The same context map is used for both the subject and the body, and it feeds the
		// ProccessId and ActivityId keys read by replaceExpressions.
		Map<String, Object> processContext = processService.getProcessContext(process.getProcessId());

		// Stays an empty list when attachments are off, so receivers get an empty list and not
		// null.
		List<WfDocument> listAttachments = new ArrayList<>();
		if (bAttachments) {
			DocumentFinder documentFinder = FinderFactory.getDocumentFinder();
			listAttachments = documentFinder.getDocumentsFromProcess(process.getProcessId());
		}

		Collection<ReceiverJson> colActivities;

		try {
			// The anonymous TypeReference keeps the generic element type so Jackson builds
			// ReceiverJson objects, whose type text goes through setType and
			// ReceiverTypes.valueOf.
			colActivities = new ObjectMapper().readValue(sJson, new TypeReference<Collection<ReceiverJson>>() {
			});
		} catch (IOException e1) {
			log.error("Invalid list of receivers: " + sJson);
			// Malformed receiver JSON surfaces as IllegalArgumentException, carrying the raw text
			// and the parse error as its cause.
			throw new IllegalArgumentException("Invalid list of receivers: " + sJson, e1);
		}

		// The body is parsed with HTML escaping on; the subject uses the plain overload and is
		// left unescaped.
		String sParsedContent = replaceExpressions(getHtmlFromTemplate(sTemplate), processContext, true);
		String sParsedSubject = replaceExpressions(sSubject, processContext);

		List<String> listMailsCompleted = new ArrayList<>();
		AuditEmail auditEmail = new AuditEmail();
		auditEmail.setProcessId(process.getProcessDefinition().getProcessDefinitionId());
		auditEmail.setProcessInstanceId(process.getProcessId());
		auditEmail.setProcessInstanceName(process.getName());

		// A working copy that shrinks as receivers succeed, so after a failure it holds the
		// failing receiver and every one after it. ReceiverJson has no equals, so remove drops
		// that exact element.
		List<ReceiverJson> notAuditedYet = new ArrayList<>(colActivities);

		// Dla kazdego odbiorcy
		for (ReceiverJson o : colActivities) {
			// Resolved before the try, so a type with no matching bean ends the loop without
			// writing an audit entry.
			Receiver rec = getReceiver(o.getType());
			try {
				// The same listMailsCompleted list is passed to every receiver call in this loop.
				rec.send(o.getValue(), sParsedSubject, sParsedContent, listAttachments, listMailsCompleted,
						process.getProcessId());
				// The audit records the raw subject parameter, not the one with placeholders
				// replaced.
				auditEmail.logAudit(sendingStarted, true, o.getValue(), sSubject, "");
				notAuditedYet.remove(o);
			} catch (Exception ex) {
				log.error("Error occured: " + ex.getMessage());
				// Example: receivers A, B and C, where A succeeds and B throws. The audit gets a
				// success for A, then one failure entry listing B and C.
				auditEmail.logAudit(sendingStarted, false, convertToArray(notAuditedYet), sSubject, ex.getMessage());
				throw ex;
			}
		}
	}

	@Deprecated(since = "4.2", forRemoval = true)
	public static Receiver getReceiver(ReceiverTypes receiverType) {
		// Scans every Receiver bean and returns the first whose getType equals the requested type.
		// If several match, the map's iteration order decides which one is used.
		Map<String, Receiver> receivers = SpringContext.getInstance().getBeansOfType(Receiver.class);

		for (Map.Entry<String, Receiver> e : receivers.entrySet()) {
			if (e.getValue().getType().equals(receiverType)) {
				return e.getValue();
			}
		}
		// An unknown type is reported as a NullPointerException carrying the type name.
		throw new NullPointerException(String.format("Not found receiver (type %s)", receiverType));
	}

	private static String getHtmlFromTemplate(String sTemplate) throws IOException {
		String htmlContent = null;
		try (Scanner scanner = new Scanner(new File(sTemplate), "UTF-8")) {
			// The \Z delimiter (end of input) makes next() return the whole file as one token. An
			// empty file has no token, so next() throws NoSuchElementException.
			htmlContent = scanner.useDelimiter("\\Z").next();
		} catch (IOException e) {
			// A missing file (FileNotFoundException from the Scanner constructor) is rethrown as
			// an IOException that includes the template path.
			throw new IOException("Niepoprawna \u015bcie\u017cka do szablonu: " + sTemplate, e);
		}

		return htmlContent;
	}

	private static String replaceExpressions(String sData, Map<String, Object> processContext) {
		// Plain-text variant, with no HTML escaping of substituted values.
		return replaceExpressions(sData, processContext, false);
	}

	private static String replaceExpressions(String sData, Map<String, Object> processContext, boolean html) {
		ActivityFinder activityFinder = FinderFactory.getActivityFinder();
		ActivityService activityService = ServiceFactory.getActivityService();
		ProcessService processService = ServiceFactory.getProcessService();

		// Starts from the activity named in the context; it is kept only if no completed activity
		// is found in the loop below.
		Activity activity = activityService.getActivity(processContext.get("ProccessId").toString(),
				processContext.get("ActivityId").toString());
		com.valdador.pwfl.workflow.process.Process process = processService.getProcess(processContext.get("ProccessId").toString(),
				"processDefinition");
		List<Activity> listActivities = activityFinder.findByProcessId(process.getProcessId());

		// processStartTime is the earliest creation time of the process's activities; the most
		// recently completed activity replaces the one read above.
		Date processStartTime = null;
		Date lastCompletedTime = null;
		for (Activity act : listActivities) {
			if (processStartTime == null || act.getCreatedTime().before(processStartTime)) {
				processStartTime = act.getCreatedTime();
			}
			// The time check runs before the state check, so lastCompletedTime only advances on
			// completed activities. Example: A is created at 9:00 and completed at 9:30, and B is
			// created at 10:00 and still running at 10:15. The start time is 9:00 and A is chosen.
			if (lastCompletedTime == null || act.getLastStateTime().after(lastCompletedTime)) {
				if (act.getState().equals(ActivityState.COMPLETED)) {
					lastCompletedTime = act.getLastStateTime();
					activity = act;
				}
			}
		}

		Map<String, Object> mapExpressions = new HashMap<>();
		// Both processname and processdescription take the process description.
		mapExpressions.put("processname", process.getDescription());
		mapExpressions.put("processdescription", process.getDescription());
		mapExpressions.put("processtype", process.getProcessDefinition().getProcessDefinitionId());
		// Without any activity the time stays null and the placeholders are left empty.
		mapExpressions.put("processstarttime", processStartTime == null ? "" : new SimpleDateFormat("HH:mm").format(processStartTime));
		mapExpressions.put("processstartday", processStartTime == null ? "" : new SimpleDateFormat("dd-MM-yyy").format(processStartTime));
		mapExpressions.put("activityname", activity.getName());
		// Activity times come from the chosen activity, which is either the latest completed one
		// or the one named in the context.
		mapExpressions.put("activitystarttime", new SimpleDateFormat("HH:mm").format(activity.getCreatedTime()));
		mapExpressions.put("activitystartday", new SimpleDateFormat("dd-MM-yyyy").format(activity.getCreatedTime()));

		// putAll order matters: later maps overwrite earlier keys. Process context variables go in
		// last and win over any computed entry with the same name.
		mapExpressions.putAll(getRealUsersName(sData, process.getProcessId()));
		mapExpressions.putAll(getTaskUsers(sData, process.getProcessId()));
		mapExpressions.putAll(getLinks(sData, process.getProcessId()));
		mapExpressions.putAll(processContext);

		// The process definition supplies each key's data field, so process variables are
		// formatted according to their declared field.
		WorkflowProcess workflowProcess = SharkFunctions.getWorkflowProcessById((String) processContext.get("ProccessId"));
		/**
		 * puszczam pętlę dla wszystkich danych, aby podmienić je w szablonie wiadomości
		 * email (zmienna <sData>)
		 */
		for (String str : mapExpressions.keySet()) {
			String value = ValueFormatter.getFormattedValue(mapExpressions.get(str), workflowProcess.getDataField(str));
			if (html && value != null) {
				value = escapeHtml(value);
			}
			// Replaces every occurrence of @key@. For example, key processname replaces
			// "@processname@". Placeholders with no matching key remain in the text unchanged.
			sData = sData.replace("@" + str + "@", value);
		}
		return sData;
	}

	/**
	 * Replaces the five HTML-special characters with entities. Example: A & <B> becomes A &amp;
	 * &lt;B&gt;.
	 */
	private static String escapeHtml(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private static Map<String, String> getRealUsersName(String sData, String sProcessId) {
		ProcessService processService = ServiceFactory.getProcessService();
		UserService userService = ServiceFactory.getUserService();
		Map<String, Object> processContext = processService.getProcessContext(sProcessId);

		Map<String, String> mapRealUsersName = new HashMap<>();

		int fromIndex = 0;
		// Example: in "@realusername#owner@", beginIndex points just after '#', endIndex at the
		// closing '@', the variable is owner and the key is realusername#owner. The next search
		// starts from that closing '@'.
		while (sData.indexOf("@realusername#", fromIndex) != -1) { // oznaczenie realnego użytkownika
			int beginIndex = sData.indexOf("@realusername#", fromIndex) + "@realusername#".length();
			int endIndex = sData.indexOf("@", beginIndex);
			fromIndex = endIndex;
			String sProcessVariable = sData.substring(beginIndex, endIndex); // pobieranie nazwy zmiennej

			try {
				// A variable missing from the context makes get return null, and toString throws
				// the NullPointerException caught below.
				String sUserName = processContext.get(sProcessVariable).toString(); // pobiera nazwę użytkownika ze
																					// zmiennej
				if (sUserName.length() > 0) {
					try {
						String sUserFullName = userService.getUser(sUserName).getFullName(); // pobiera pełne imie i
																								// nazwisko użytkownika
						mapRealUsersName.put("realusername#" + sProcessVariable, sUserFullName);
					} catch (NullPointerException e) {
						// A NullPointerException during the full-name lookup puts a marker text in
						// place of the name.
						mapRealUsersName.put("realusername#" + sProcessVariable, "@użytkownik nie istnieje!@");
					}
				}
			} catch (NullPointerException e) {
				mapRealUsersName.put("realusername#" + sProcessVariable,
						"@realusername#" + sProcessVariable + ": (brak zmiennej w procesie)@");
			}
		}
		return mapRealUsersName;
	}

	private static Map<String, String> getTaskUsers(String sData, String sProcessId) {
		ActivityFinder activityFinder = FinderFactory.getActivityFinder();
		ActivityService activityService = SpringContext.getBean(ActivityService.class);
		UserService userService = ServiceFactory.getUserService();

		List<Activity> listActivity = activityFinder.findByProcessId(sProcessId);
		Map<String, String> mapTaskUsers = new HashMap<>();

		int fromIndex = 0;
		while (sData.indexOf("@taskuser#", fromIndex) != -1) {
			int beginIndex = sData.indexOf("@taskuser#", fromIndex) + "@taskuser#".length();
			int endIndex = sData.indexOf("@", beginIndex);
			fromIndex = endIndex; // przesuwam indeks przeszukiwania tablicy znaków do ostatniego miejsca
			String sActivityDefId = sData.substring(beginIndex, endIndex); // pobieranie id definicji zadania
			String sActivityId = null;
			// The first activity in finder order with a matching definition id wins, even if the
			// definition ran more than once.
			for (Activity activity : listActivity) { // pobieranie activityId na podstawie activityDefId
				if (activity.getActivityDefinitionId().equals(sActivityDefId)) {
					sActivityId = activity.getActivityId();
					break;
				}
			}

			// If no activity has the given definition id, or it has no performer yet, the name is
			// left empty.
			User user = null;
			if (sActivityId != null) {
				// Cast to ActivityEntity to reach getResourceId, which holds the performer's user
				// name.
				ActivityEntity activity = (ActivityEntity) activityService.getActivity(sProcessId, sActivityId);
				if (activity != null && activity.getResourceId() != null) {
					user = userService.getUser(activity.getResourceId());
				}
			}
			mapTaskUsers.put("taskuser#" + sActivityDefId, user != null ? user.getFullName() : "");
		}
		return mapTaskUsers;
	}

	private static Map<String, String> getLinks(String sData, String sProcessId) {
		ActivityFinder activityFinder = FinderFactory.getActivityFinder();
		List<Activity> listActivity = activityFinder.findByProcessId(sProcessId);
		Map<String, String> mapLinks = new HashMap<>();
		String sHttpLink = systemPropertiesHelper.prepareHttpLinkParameter();

		int fromIndex = 0;
		while (sData.indexOf("@link#", fromIndex) != -1) {
			int beginIndex = sData.indexOf("@link#", fromIndex) + "@link#".length();
			int endIndex = sData.indexOf("@", beginIndex);
			fromIndex = endIndex; // przesuwam indeks przeszukiwania tablicy znaków do ostatniego miejsca
			String sActivityDefId = sData.substring(beginIndex, endIndex); // pobieranie id definicji zadania
			String sActivityId = null;
			for (Activity activity : listActivity) { // pobieranie activityId na podstawie activityDefId
				if (activity.getActivityDefinitionId().equals(sActivityDefId)) {
					sActivityId = activity.getActivityId();
					break;
				}
			}

			// If no activity matches, sActivityId is null and string concatenation writes "null"
			// into the histActivityId parameter.
			mapLinks.put("link#" + sActivityDefId,
					sHttpLink + "/ShowDetailHistory.do?histActivityId=" + sActivityId + "&ProcessId=" + sProcessId);
		}
		// The history link is added whether or not the text contains any link tokens.
		String sHistoryLink = sHttpLink + "/ShowProcessHistory.do?ProcessId=" + sProcessId;
		mapLinks.put("historylink", sHistoryLink);

		return mapLinks;
	}

	/**
	 * Builds the receiver list for a failure audit. Each value is kept as is, and non-EMAIL
	 * receivers get their type appended; for example, value x of type GROUP becomes x(GROUP).
	 */
	private static String[] convertToArray(List<ReceiverJson> receivers) {
		String[] emails = new String[receivers.size()];
		for (int i = 0; i < emails.length; i++) {
			ReceiverJson receiver = receivers.get(i);
			emails[i] = receiver.getValue();
			if (!receiver.getType().equals(ReceiverTypes.EMAIL)) {
				emails[i] += "(" + receivers.get(i).getType().name() + ")";
			}
		}

		return emails;
	}

}
