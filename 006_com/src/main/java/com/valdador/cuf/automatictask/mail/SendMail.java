/*
 * Sends a templated notification for a workflow process to a JSON-described list of receivers and
 * records an audit entry for each delivery. execute loads the process and its context, optionally
 * collects the process's documents as attachments, and reads the HTML template from disk. It then
 * runs both template and subject through replaceExpressions, which fills @key@ placeholders from
 * built-in process and activity values, from names and links found by the three scanning helpers,
 * and from the process variables. Each receiver goes to the Receiver bean matching its type; the
 * first failure is audited for every remaining receiver and rethrown, which ends the loop.
 */
package com.valdador.cuf.automatictask.mail;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.email.AuditEmail;
import com.talrarex.util.SharkFunctions;
import com.valdador.cuf.automatictask.mail.receivers.Receiver;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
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
import com.valdador.pwfl.workflow.process.Process;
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
import java.util.Map.Entry;
import java.util.Scanner;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

public class SendMail {

    private static Logger log = Logger.getLogger(SendMail.class);

    /**
     * Entry point taking workflow tool-agent parameters; each argument's the_value is read through
     * toString, so none may be null. attachments goes through Boolean.valueOf, which yields true
     * only for the text "true" in any letter case.
     */
    public static void execute(AppParameter subject, AppParameter template, AppParameter json, AppParameter attachments,
            AppParameter processId) throws Exception {

        Date started = new Date();

        String sSubject = subject.the_value.toString();
        String sTemplate = template.the_value.toString();
        String sJson = json.the_value.toString();
        Boolean bAttachments = Boolean.valueOf(attachments.the_value.toString());

        ProcessService processService = ServiceFactory.getProcessService();
        // This context is what placeholders are filled from, and replaceExpressions reads its
        // "ProccessId" and "ActivityId" entries.
        final Process process = processService.getProcess(processId.the_value.toString(), "processDefinition");
        final Map<String, Object> processContext = processService.getProcessContext(process.getProcessId());

        List<WfDocument> listAttachments = new ArrayList<WfDocument>();
        // When the flag is false the list stays empty but is still passed to every send.
        if (bAttachments) {
            DocumentFinder documentFinder = FinderFactory.getDocumentFinder();
            listAttachments = documentFinder.getDocumentsFromProcess(process.getProcessId());
        }

        Collection<ReceiverJson> collectionReceivers = null;
        try {
            // The anonymous TypeReference keeps the generic element type so Jackson builds
            // ReceiverJson objects; malformed JSON becomes an IllegalArgumentException carrying
            // the raw text.
            collectionReceivers = new ObjectMapper().readValue(sJson, new TypeReference<Collection<ReceiverJson>>() {});
        } catch (IOException e) {
            log.error("Invalid list of receivers: " + sJson);
            throw new IllegalArgumentException("Invalid list of receivers: " + sJson, e);
        }

        // Subject and body are filled once and shared by all receivers.
        String sParsedContent = replaceExpressions(getHtmlFromTemplate(sTemplate), processContext);
        String sParsedSubject = replaceExpressions(sSubject, processContext);

        // The same list instance goes to every send call, so whatever one receiver adds is visible
        // to the receivers handled after it.
        List<String> listMailsCompleted = new ArrayList<String>();
        final AuditEmail auditEmail = new AuditEmail();
        auditEmail.setProcessId(process.getProcessDefinition().getProcessDefinitionId());
        auditEmail.setProcessInstanceId(process.getProcessId());
        auditEmail.setProcessInstanceName(process.getName());
        
        // Tracks receivers still lacking an audit record; each successful send removes its entry,
        // so on failure the list holds the failing receiver and every later one. Example: for A,
        // B, C where B throws, A is audited as sent and one failure entry lists B and C.
        List<ReceiverJson> notAuditedYet = new ArrayList<ReceiverJson>(collectionReceivers);
        for (ReceiverJson receiver : collectionReceivers) {
            Receiver rec = getReceiver(receiver.getType());
            try {
                rec.send(receiver.getValue(), sParsedSubject, sParsedContent, listAttachments, listMailsCompleted, process.getProcessId());
                // The audit records the raw subject, not the one with placeholders filled.
                auditEmail.logAudit(started, true, receiver.getValue(), sSubject, "");
                notAuditedYet.remove(receiver);
            } catch (Exception e) {
                log.error("Error occured: " + e.getMessage());
                auditEmail.logAudit(started, false, convertToArray(notAuditedYet), sSubject, e.getMessage());
                // Rethrowing ends the loop, so receivers after the failing one are never sent.
                throw e;
            } 
        }
    }

    /**
     * Fetches all Receiver beans on every call and returns the first whose getType equals the
     * requested type; with several matches the pick depends on the map's iteration order. No match
     * raises NullPointerException naming the type.
     */
    public static Receiver getReceiver(final ReceiverTypes type) {
        final Map<String, Receiver> receivers = SpringContext.getInstance().getBeansOfType(Receiver.class);
        for (final Entry<String, Receiver> entry : receivers.entrySet()) {
            if (entry.getValue().getType().equals(type)) {
                return entry.getValue();
            }
        }
        throw new NullPointerException(String.format("Not found receiver (type %s)", type));
    }

    /**
     * The \\Z delimiter makes the whole file a single token, so next() returns the full UTF-8
     * content. A missing or unreadable file is rethrown as IOException with the path; an empty
     * file makes next() throw NoSuchElementException, which passes through unwrapped.
     */
    private static String getHtmlFromTemplate(String sTemplate) throws IOException {
        String htmlContent = null;
        try (Scanner scanner = new Scanner(new File(sTemplate), "UTF-8")) {
            htmlContent = scanner.useDelimiter("\\Z").next();
        } catch (IOException e) {
            throw new IOException("Niepoprawna ścieżka do szablonu: " + sTemplate, e);
        }
        return htmlContent;
    }

    /**
     * Process and activity are looked up from the context's "ProccessId" and "ActivityId" entries,
     * so both must be present or toString throws.
     */
    private static String replaceExpressions(String sData, Map<String, Object> mapProcessContext) {
        ActivityFinder activityFinder = FinderFactory.getActivityFinder();
        ActivityService activityService = ServiceFactory.getActivityService();
        ProcessService processService = ServiceFactory.getProcessService();

        Activity activity = (Activity) activityService.getActivity(mapProcessContext.get("ProccessId").toString(),
                mapProcessContext.get("ActivityId").toString());
        Process process = processService.getProcess(mapProcessContext.get("ProccessId").toString(), "processDefinition");

        List<Activity> listActivities = activityFinder.findByProcessId(process.getProcessId());
        Date processStartTime = null;
        // Pick the most recently completed activity of the process
        for (Activity act : listActivities) {
            // Keeps the completed activity with the latest state time. If no activity is
            // completed, the creation time of the current activity is used instead.
            if (processStartTime != null && !act.getLastStateTime().after(processStartTime))
                continue;
            if (!act.getState().equals(ActivityState.COMPLETED))
                continue;
            processStartTime = act.getLastStateTime();
            // The chosen completed activity also replaces the current one, so activityname and the
            // activity times below describe it rather than the activity named by "ActivityId".
            activity = act;
        }
        if (processStartTime == null)
            processStartTime = activity.getCreatedTime();

        Map<String, Object> mapExpressions = new HashMap<String, Object>();
        mapExpressions.put("processname", process.getDescription());
        mapExpressions.put("processdescription", process.getDescription());
        mapExpressions.put("processtype", process.getProcessDefinition().getProcessDefinitionId());
        // HH:mm renders a time of 2:05 pm as "14:05".
        mapExpressions.put("processstarttime", new SimpleDateFormat("HH:mm").format(processStartTime));
        mapExpressions.put("processstartday", new SimpleDateFormat("dd-MM-yyy").format(processStartTime));
        mapExpressions.put("activityname", activity.getName());
        mapExpressions.put("activitystarttime", new SimpleDateFormat("HH:mm").format(activity.getCreatedTime()));
        mapExpressions.put("activitystartday", new SimpleDateFormat("dd-MM-yyyy").format(activity.getCreatedTime()));
        // The helpers add keys only for tokens present in sData, plus historylink; the process
        // context goes in last, so a process variable named like a built-in key overrides it.
        mapExpressions.putAll(getRealUsersName(sData, process.getProcessId()));
        mapExpressions.putAll(getTaskUsers(sData, process.getProcessId()));
        mapExpressions.putAll(getLinks(sData, process.getProcessId()));
        mapExpressions.putAll(mapProcessContext);

        WorkflowProcess workflowProcess = SharkFunctions.getWorkflowProcessById(
                (String) mapProcessContext.get("ProccessId"));
        String value;

        for (String key : mapExpressions.keySet()) {
            // Each value passes through ValueFormatter with the workflow data field of the same
            // key before substitution; keys with no @key@ in the text change nothing.
            value = ValueFormatter.getFormattedValue(mapExpressions.get(key), workflowProcess.getDataField(key));
            sData = sData.replace("@" + key + "@", value);
        }

        return sData;
    }

    private static Map<String, String> getRealUsersName(String sData, String sProcessId) {
        ProcessService processService = ServiceFactory.getProcessService();
        UserService userService = ServiceFactory.getUserService();
        Map<String, Object> mapProcessContext = processService.getProcessContext(sProcessId);
        Map<String, String> mapRealUsersName = new HashMap<String, String>();

        int fromIndex = 0;
        while (sData.indexOf("@realusername#", fromIndex) != -1) {
            int beginIndex = sData.indexOf("@realusername#", fromIndex) + "@realusername#".length();
            int endIndex = sData.indexOf("@", beginIndex);
            fromIndex = endIndex;
            String sProcessVariable = sData.substring(beginIndex, endIndex);
            try {
                // A missing variable makes toString throw NullPointerException, caught below to
                // put an error text in place of the name; an empty value adds no entry, leaving
                // the token as it was.
                String sUserName = (String) mapProcessContext.get(sProcessVariable).toString();
                if (sUserName.length() > 0) {
                    try {
                        String sUserFullName = userService.getUser(sUserName).getFullName();
                        mapRealUsersName.put("realusername#" + sProcessVariable, sUserFullName);
                    } catch (NullPointerException e) {
                        // A NullPointerException from the user lookup is mapped to a fallback text
                        // instead of the name.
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
        ActivityService activityService = (ActivityService) SpringContext.getBean(ActivityService.class);
        UserService userService = ServiceFactory.getUserService();

        List<Activity> listActivity = activityFinder.findByProcessId(sProcessId);
        Map<String, String> mapTaskUsers = new HashMap<String, String>();

        int fromIndex = 0;
        while (sData.indexOf("@taskuser#", fromIndex) != -1) {
            int beginIndex = sData.indexOf("@taskuser#", fromIndex) + "@taskuser#".length();
            int endIndex = sData.indexOf("@", beginIndex);
            fromIndex = endIndex;
            String sActivityDefId = sData.substring(beginIndex, endIndex);
            String sActivityId = null;
            for (Activity activity : listActivity) {
                if (activity.getActivityDefinitionId().equals(sActivityDefId)) {
                    sActivityId = activity.getActivityId();
                    break;
                }
            }
            if (sActivityId == null)
                continue;
            ActivityEntity activity = (ActivityEntity) activityService.getActivity(sProcessId, sActivityId);
            if (activity == null || activity.getResourceId() == null)
                continue;
            User user = (User) userService.getUser(activity.getResourceId());
            if (user != null)
                mapTaskUsers.put("taskuser#" + sActivityDefId, user.getFullName());
        }

        return mapTaskUsers;
    }

    private static Map<String, String> getLinks(String sData, String sProcessId) {
        ActivityFinder activityFinder = FinderFactory.getActivityFinder();
        List<Activity> listActivity = activityFinder.findByProcessId(sProcessId);
        Map<String, String> mapLinks = new HashMap<String, String>();
        String sHttpLink = (String) SystemProperties.getString(DefinedSystemParameter.HTTPLINK);

        int fromIndex = 0;
        while (sData.indexOf("@link#", fromIndex) != -1) {
            int beginIndex = sData.indexOf("@link#", fromIndex) + "@link#".length();
            int endIndex = sData.indexOf("@", beginIndex);
            fromIndex = endIndex;
            String sActivityDefId = sData.substring(beginIndex, endIndex);
            String sActivityId = null;
            for (Activity activity : listActivity) {
                if (activity.getActivityDefinitionId().equals(sActivityDefId)) {
                    sActivityId = activity.getActivityId();
                    break;
                }
            }
            mapLinks.put("link#" + sActivityDefId, sHttpLink + "/ShowDetailHistory.do?histActivityId=" + sActivityId
                    + "&ProcessId=" + sProcessId);
        }

        // historylink is added whether or not the text uses it.
        String sHistoryLink = sHttpLink + "/ShowProcessHistory.do?ProcessId=" + sProcessId;
        mapLinks.put("historylink", sHistoryLink);

        return mapLinks;
    }

    /**
     * Builds the receiver list for a failure audit record: EMAIL receivers keep their value,
     * others get their type name appended, so value v of type T becomes "v(T)".
     */
    private static String[] convertToArray(List<ReceiverJson> receivers) {
        String[] emails = new String[receivers.size()];
        for (int i = 0; i < emails.length; i++) {
            ReceiverJson receiver = receivers.get(i);
            emails[i] = receiver.getValue();
            if (!receiver.getType().equals(ReceiverTypes.EMAIL)) {
                emails[i] = emails[i] + "(" + receivers.get(i).getType().name() + ")";
            }

        }
        return emails;
    }
}
