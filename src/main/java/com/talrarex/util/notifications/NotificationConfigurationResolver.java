/*
 * Builds the text of a workflow notification by picking a stored template and filling its ${name}
 * placeholders from a Shark process. A caller constructs it with process and activity ids, a
 * notification kind, a message source and an XPDL translator, then calls getString with an open
 * Shark transaction. getString loads the activity, the process, the process variables and the
 * configuration for the process definition and current language into fields. resolve and
 * getMetaVariable read those fields, so they only work after getString has filled them.
 * Placeholders prefixed meta_ are computed from workflow data, and all others are looked up among
 * the process variables.
 */
package com.talrarex.util.notifications;

import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.database.notifications.NotificationConfiguration;
import com.talrarex.database.notifications.NotificationConfigurationDAO;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.CoreTools;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.util.GlobalParams;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.HistoryNotAvailable;
import org.enhydra.shark.api.client.wfmodel.InvalidState;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfActivityIterator;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.ConnectFailed;
import org.enhydra.shark.api.client.wfservice.NotConnected;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.context.support.MessageSourceAccessor;

public class NotificationConfigurationResolver {
    private static Logger log = Logger.getLogger(NotificationConfigurationResolver.class);
    /**
     * Set by getString and holds the configuration whose template is resolved.
     */
    private NotificationConfiguration notifConf;
    /**
     * Process variables loaded by getString; getVariableValue reads plain placeholders from here.
     */
    private Map<String, Object> processContext;
    private Map<String, Object> userNames;
    private StringBuffer builder;
    private String processId;
    private String activityId;
    private String typeOfNotification;
    private MessageSourceAccessor messageSource;
    private I18Nxpdl xpdl;

    /**
     * Set by getString; getMetaVariable reads its state, name and activities.
     */
    private WfProcess wfProcess;
    /**
     * Set by getString; only its state is read, to decide whether an activity end time exists.
     */
    private WfActivity wfActivity;

    /**
     * Only stores the arguments, and every workflow lookup waits until getString.
     */
    public NotificationConfigurationResolver(
            String processId,
            String activityId,
            String typeOfNotification,
            MessageSourceAccessor messageSource,
            I18Nxpdl xpdl) throws TransactionException, BaseException, ConnectFailed, NotConnected {
        this.processId = processId;
        this.activityId = activityId;
        this.typeOfNotification = typeOfNotification;
        this.messageSource = messageSource;
        this.xpdl = xpdl;
    }
    /**
     * Looks up the configuration by example on process definition id and language, inside its own
     * Hibernate transaction. On HibernateException it rolls back, logs any failure of the rollback
     * itself, and rethrows the original exception.
     */
    public static NotificationConfiguration getConfiguration(String processDefId, String lang){
        Transaction transaction = null;
        try {
            Session session = HibernateUtil.getSession();
            transaction = session.beginTransaction();
            NotificationConfiguration nc = new NotificationConfiguration();
            nc.setProcessDefId(processDefId);
            nc.setLang(lang);
            //Jeżeli nie ma konfiguracji dla danego lang i def_id
            List<NotificationConfiguration> list = NotificationConfigurationDAO.get(session,nc, 0, 0);
            if(list.size() == 0){
                // Only the definition id is swapped, so the fallback is the default configuration
                // in the same language.
                nc.setProcessDefId("default_configuration");
                list = NotificationConfigurationDAO.get(session,nc, 0, 0);
            }
            transaction.commit();
            // If even the fallback query found nothing, get(0) throws IndexOutOfBoundsException
            // after the commit.
            return list.get(0);
        } catch (HibernateException he) {
            try { if (transaction != null) transaction.rollback(); } catch (HibernateException he1) { log.error(he1.getMessage(), he1); }
            throw he;
        }
    }
    /**
     * The lookups run in this order because each later step uses the process or ids fetched before
     * it. The language comes from the locale bound to the current thread, and the three known
     * kinds each select one template.
     */
    public String getString(SharkTransaction tx) throws Exception {
        wfActivity = SharkFunctions.getWfActivity(tx, processId, activityId);
        wfProcess = SharkFunctions.getWfProcess(tx, processId);
        processContext = SharkFunctions.GetProcessContext(tx, wfProcess);
        String processDefId = SharkFunctions.getProcessDefId(tx, processId);
        notifConf = getConfiguration(processDefId, LocaleContextHolder.getLocale().getLanguage());
        if(typeOfNotification.equals("activityEnd")){
            return resolve(notifConf.getActivityEnd(), tx);
        } else if(typeOfNotification.equals("processEnd")) {
            return resolve(notifConf.getProcessEnd(), tx);
        } else if(typeOfNotification.equals("activityDelivered")) {
            return resolve(notifConf.getActivityDeliver(), tx);
        } else {
            // Any other notification kind, including a misspelled one, throws without a message.
            throw new RuntimeException();
        }
    }
    private Object getVariableValue(String variableId){
        return processContext.get(variableId);
    }
    /**
     * Works in two passes. The first finds every ${...} token and computes a value per name, and a
     * repeated name is recomputed while the map keeps one entry. The second replaces every
     * occurrence of each name. For example, "Hi ${owner}" with no owner variable becomes "Hi "
     * followed by the localized n_a text.
     */
    private String resolve(String notif, SharkTransaction tx) throws BaseException, HistoryNotAvailable, InvalidState {
        log.debug("Rozwiązywanie powiadomienia: " + notif);
        Map<String, Object> replacement = new HashMap<String,Object>();
        // Matches a dollar sign and opening brace followed by any characters except a closing
        // brace, then the closing brace, so nested braces are not supported.
        Pattern pattern = Pattern.compile("\\$\\{[^}]*\\}");
        Matcher matcher = pattern.matcher(notif);
        while(matcher.find()) {
            String group = matcher.group();
            log.debug("Znaleziono zmienną: " + group);
            String variableName = trimVariableName(group);
            Object variableValue = null;
            // The five-character meta_ prefix is stripped, so meta_processname asks for
            // processname.
            if(variableName.startsWith("meta_")){
                variableValue = getMetaVariable(variableName.substring(5), tx);
            }
            else
                variableValue = getVariableValue(variableName);
            if(variableValue == null){
                // Missing variables and meta values that come back null both show the localized
                // n_a message instead of the word null.
                variableValue = messageSource.getMessage("n_a");
            }
            log.debug("Zamieniono: " + variableName + " na: " + variableValue);
            replacement.put(variableName, variableValue);
        }
        for(Map.Entry<String,Object> replace : replacement.entrySet()){
            // Pattern.quote makes names with regex characters match literally, and
            // quoteReplacement keeps any dollar sign or backslash in a value from being read as a
            // group reference.
            notif = notif.replaceAll("\\$\\{"+Pattern.quote(replace.getKey())+"\\}", Matcher.quoteReplacement(replace.getValue().toString()));
        }
        return notif;
    }

    /**
     * Computes one built-in value by name. Names ending in time format only HH:mm:ss, and names
     * ending in day format yyyy-MM-dd HH:mm:ss, both in the JVM default time zone. Any name not
     * listed throws RuntimeException, which aborts the whole resolve.
     */
    private Object getMetaVariable(String variableName, SharkTransaction tx)
            throws BaseException, HistoryNotAvailable, InvalidState {
        if(variableName.equals("processtype")) {
            String procDefId = SharkFunctions.getProcessDefId(tx, processId);
            String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(procDefId);
            return xpdl.getString(XpdlKey.forPackage(packageId).forProcess(procDefId).getKey());
        }
        else if(variableName.equals("processname")){
            return CoreTools.getProcessName(xpdl, wfProcess.name(tx), SharkFunctions.getProcessDefId(tx, processId));
        }
        else if(variableName.equals("activitystarttime")){
            Long startTime = Shark.getInstance().getAdminInterface().getAdminMisc().
                    getActivityStartedTime(tx, processId, activityId);
            Date startDate = new Date(startTime);
            DateFormat df = new SimpleDateFormat("HH:mm:ss");
            return df.format(startDate);
        }
        else if(variableName.equals("activitystartday")){
            Long startTime = Shark.getInstance().getAdminInterface().getAdminMisc().
                    getActivityStartedTime(tx, processId, activityId);
            Date startDate = new Date(startTime);
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return df.format(startDate);
        }
        else if(variableName.equals("processstarttime")){
            Long startTime = Shark.getInstance().getAdminInterface().getAdminMisc().
                    getProcessStartedTime(tx, processId);
            Date startDate = new Date(startTime);
            DateFormat df = new SimpleDateFormat("HH:mm:ss");
            return df.format(startDate);
        }
        else if(variableName.equals("processstartday")){
            Long startTime = Shark.getInstance().getAdminInterface().getAdminMisc().
                    getProcessStartedTime(tx, processId);
            Date startDate = new Date(startTime);
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return df.format(startDate);
        }
        else if(variableName.equals("activityendtime")){
            // The finish time is only read once the activity state begins with closed, and an open
            // activity yields the n_a text.
            if(!wfActivity.state(tx).startsWith("closed")){
                return messageSource.getMessage("n_a");
            }
            Long finishTime = Shark.getInstance().getAdminInterface().getAdminMisc().
                    getActivityFinishTime(tx, processId, activityId);
            Date endDate = new Date(finishTime);
            DateFormat df = new SimpleDateFormat("HH:mm:ss");
            return df.format(endDate);
        }
        else if(variableName.equals("activityendday")){
            if(!wfActivity.state(tx).startsWith("closed")){
                return messageSource.getMessage("n_a");
            }
            Long finishTime = Shark.getInstance().getAdminInterface().getAdminMisc().
                    getActivityFinishTime(tx, processId, activityId);
            Date endDate = new Date(finishTime);
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return df.format(endDate);
        }
        else if(variableName.equals("processendtime")){
            // The process end values follow the same rule, using the process state instead of the
            // activity state.
            if(!wfProcess.state(tx).startsWith("closed")) {
                return messageSource.getMessage("n_a");
            }
            Long finishTime = Shark.getInstance().getAdminInterface().getAdminMisc().
                    getProcessFinishTime(tx, processId);
            Date endDate = new Date(finishTime);
            DateFormat df = new SimpleDateFormat("HH:mm:ss");
            return df.format(endDate);
        }
        else if(variableName.equals("processendday")){
            if(!wfProcess.state(tx).startsWith("closed")){
                return messageSource.getMessage("n_a");
            }
            Long finishTime = Shark.getInstance().getAdminInterface().getAdminMisc().
                    getProcessFinishTime(tx, processId);
            Date endDate = new Date(finishTime);
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return df.format(endDate);
        }
        else if(variableName.equals("activityname")){
            String procDef = SharkFunctions.getProcessDefId(tx, processId);
            String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(procDef);
            String actDef = SharkFunctions.getActivityDefId(tx, processId, activityId);
            // The key is built from package, process and activity definition ids so the translator
            // returns the localized activity name.
            return xpdl.getString(XpdlKey.forPackage(packageId).forProcess(procDef).forActivity(actDef).getKey());
        }
        else if(variableName.equals("historylist")){
            StringBuffer sb = new StringBuffer();
            // Builds an HTML anchor under the servlet context path to the detailed history of this
            // activity within its process.
            sb.append("<a href=\""+GlobalParams.getServletContext().getContextPath()+
                    "/ShowDetailHistory.do?histActivityId=")
                    .append(activityId)
                    .append("&ProcessId=")
                    .append(processId)
                    .append("\">link</a>");
            return sb.toString();
        }
        else if(variableName.equals("link")){
            StringBuffer sb = new StringBuffer();
            sb.append("<a href=\""+ GlobalParams.getServletContext().getContextPath()+
                    "/ShowProcessHistory.do?ProcessId=")
                    .append(processId)
                    .append("\">link</a>");
            return sb.toString();
        }
        else if(variableName.equals("users_delivered")) {
            StringBuffer buffer = new StringBuffer();
            // Real names are joined with a comma and space, and the same user appears once per
            // assignment.
            List<String> usernames = getAssigments(tx);
            for (String string : usernames) {
                buffer.append(CoreTools.GetRealUserName(string) + ", ");
            }
            if(buffer.length() == 0){
                return "";
            }
            // Drops the trailing separator, so "Ann, Bob, " becomes "Ann, Bob".
            return buffer.substring(0,buffer.length()-2);
        }
        throw new RuntimeException("Nie ma takiego");
    }
    private String trimVariableName(String variableWithBraces){
        // Strips the two leading characters and the closing brace, so ${meta_link} gives
        // meta_link.
        return variableWithBraces.substring(2,variableWithBraces.length()-1);
    }

    public Map<String, Object> getUserNames() {
        return userNames;
    }

    public void setUserNames(Map<String, Object> userNames) {
        this.userNames = userNames;
    }
    /**
     * Collects the resource key of every assignee of this process's activities in state
     * open.not_running.not_started. It calls get_next_object exactly as many times as how_many
     * reports.
     */
    private List<String> getAssigments(SharkTransaction tx) throws BaseException, InvalidState {
        WfActivityIterator activityIterator = wfProcess.get_activities_in_state(tx, "open.not_running.not_started");
        List<String> usernames = new ArrayList<String>();
        int count = activityIterator.how_many(tx);
        for(int i=0;i<count;i++){
            WfActivity activity = activityIterator.get_next_object(tx);
            WfAssignment[] assigments = activity.get_sequence_assignment(tx, -1);
            for (WfAssignment wfAssignment : assigments) {
                usernames.add(wfAssignment.assignee(tx).resource_key(tx));
            }
        }
        return usernames;
    }
}
