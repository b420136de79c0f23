package com.talrarex.enhydra.shark;

import com.talrarex.enhydra.shark.transaction.WfActivityTransactionSynchronization;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.struts.form.VariableListForm;
import com.talrarex.util.CoreTools;
import com.talrarex.util.ParseUtils;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.transaction.ExtendedSharkTransaction;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Accepts (completes) an activity of a process for a user: the values the user entered (a form's
 * variable lines, or a map of variable values) become the activity's result and the activity is
 * completed in the workflow engine, as the administrator account; the process's index table is
 * written, and the acceptance's status (pm_activity_status) when its transaction ends. Unless ownership is ignored or the
 * manager runs in administrator mode, the user must hold an accepted or open assignment of the
 * activity. With the Shark property {@code ActivityAcceptance.Concurrent} true, {@link #acceptActivity}
 * hands the work to the acceptance thread pool that the program starts at start-up
 * ({@link #prepareActivityAcceptancePool}); otherwise it accepts at once.
 */
public class WfActivityManager {

    private static final Logger log = Logger.getLogger(WfActivityManager.class);

    private static final String ENGINE_NAME = "PlusWorkflow";

    private static volatile ExecutorService acceptancePool;

    private final Map<String, Object> context;

    private final VariableListForm[] variableLines;

    private final String activityId;

    private final String processId;

    private final String adminName;

    private final String adminPassword;

    private final String userName;

    private final String actionName;

    private final Boolean checkForm;

    private I18Nxpdl xpdl;

    private boolean ignoreOwnership;

    private boolean administratorMode;

    /** Starts the pool of threads that accept activities handed over by {@link #acceptActivity}. */
    public static synchronized void prepareActivityAcceptancePool() {
        if (acceptancePool != null && !acceptancePool.isShutdown()) {
            return;
        }
        int size = 4;
        String configured = sharkProperties().getProperty("ActivityAcceptance.PoolSize");
        if (StringUtils.isNotBlank(configured)) {
            size = Integer.parseInt(configured.trim());
        }
        final AtomicInteger number = new AtomicInteger();
        acceptancePool = Executors.newFixedThreadPool(size, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "activity-acceptance-" + number.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        });
        log.info("Activity acceptance pool started with " + size + " threads");
    }

    /** Stops the pool: accepts handed over so far are finished (up to 30 s), no new ones are taken. */
    public static synchronized void terminateActivityAcceptancePool() {
        if (acceptancePool == null) {
            return;
        }
        acceptancePool.shutdown();
        try {
            if (!acceptancePool.awaitTermination(30, TimeUnit.SECONDS)) {
                log.warn("Activity acceptances still running after 30 s are stopped");
                acceptancePool.shutdownNow();
            }
        } catch (InterruptedException e) {
            acceptancePool.shutdownNow();
            Thread.currentThread().interrupt();
        }
        acceptancePool = null;
    }

    /** True when the process has that activity open (not yet completed, aborted or terminated). */
    public static boolean verifyActivity(String activityId, String processId, String adminName, String adminPassword) {
        ExecutionAdministration ea = null;
        try {
            ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
            ea.connect(admin(adminName), adminPassword, ENGINE_NAME, null);
            WfActivity activity = ea.getActivity(processId, activityId);
            return activity != null && activity.state().startsWith("open");
        } catch (Exception e) {
            log.error("Could not check activity " + activityId + " of process " + processId, e);
            return false;
        } finally {
            disconnect(ea, null);
        }
    }

    public WfActivityManager(VariableListForm[] variableLines, String activityId, String processId, String adminName,
            String adminPassword, String userName, String actionName, Boolean checkForm) {
        this(null, variableLines, activityId, processId, adminName, adminPassword, userName, actionName, checkForm);
    }

    public WfActivityManager(String activityId, String processId, String userName, String actionName) {
        this(null, null, activityId, processId, null, null, userName, actionName, Boolean.FALSE);
    }

    public WfActivityManager(Map<String, Object> context, String activityId, String processId, String adminName,
            String adminPassword, String userName, String actionName) {
        this(context, null, activityId, processId, adminName, adminPassword, userName, actionName, Boolean.FALSE);
    }

    private WfActivityManager(Map<String, Object> context, VariableListForm[] variableLines, String activityId,
            String processId, String adminName, String adminPassword, String userName, String actionName,
            Boolean checkForm) {
        this.context = context;
        this.variableLines = variableLines;
        this.activityId = activityId;
        this.processId = processId;
        this.adminName = admin(adminName);
        this.adminPassword = adminPassword != null ? adminPassword
                : sharkProperties().getProperty("DEFAULT_ADMINISTRATOR_PASSWORD");
        this.userName = userName;
        this.actionName = actionName;
        this.checkForm = checkForm;
    }

    public void setXpdl(I18Nxpdl xpdl) {
        this.xpdl = xpdl;
    }

    public void setIgnoreOwnership(boolean ignoreOwnership) {
        this.ignoreOwnership = ignoreOwnership;
    }

    public void setAdministratorMode(boolean administratorMode) {
        this.administratorMode = administratorMode;
    }

    /** True when acceptances are handed to the acceptance pool instead of running at once. */
    public boolean isAcceptConcurrently() {
        return acceptancePool != null
                && Boolean.parseBoolean(StringUtils.trim(sharkProperties().getProperty("ActivityAcceptance.Concurrent", "false")));
    }

    /** Accepts the activity, in the acceptance pool or at once (see {@link #isAcceptConcurrently}). */
    public void acceptActivity() throws Exception {
        ExecutorService pool = acceptancePool;
        if (pool != null && isAcceptConcurrently()) {
            try {
                pool.submit(new WfActivityAcceptanceTask(this, LocaleContextHolder.getLocale()));
                return;
            } catch (RejectedExecutionException e) {
                log.warn("Activity acceptance pool is stopping, activity " + activityId + " is accepted at once");
            }
        }
        acceptActivitySequentially();
    }

    /** Accepts the activity now, in a transaction of its own. */
    public void acceptActivitySequentially() throws Exception {
        inTransaction(true);
    }

    /** Accepts the activity now, in the caller's transaction. */
    public void acceptActivitySequentially(SharkTransaction t) throws Exception {
        run(t, true);
    }

    /** Stores the entered values in the process without completing the activity. */
    public void saveActivity() throws Exception {
        inTransaction(false);
    }

    /** Stores the entered values in the process, in the caller's transaction. */
    public void saveActivity(SharkTransaction t) throws Exception {
        run(t, false);
    }

    private void inTransaction(boolean complete) throws Exception {
        SharkTransaction t = Shark.getInstance().createTransaction();
        try {
            run(t, complete);
            t.commit();
        } catch (Exception e) {
            t.rollback();
            throw e;
        } finally {
            t.release();
        }
    }

    private void run(SharkTransaction t, boolean complete) throws Exception {
        WfActivityTransactionSynchronization statuses = complete ? statuses(t) : null;
        if (statuses != null) {
            statuses.registerActivityAcceptance(processId, activityId, userName, new Date(), checkForm);
        }
        ExecutionAdministration ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
        ea.connect(t, adminName, adminPassword, ENGINE_NAME, null);
        try {
            WfActivity activity = ea.getActivity(t, processId, activityId);
            if (activity == null) {
                throw new IllegalArgumentException("No activity " + activityId + " in process " + processId);
            }
            if (!activity.state(t).startsWith("open")) {
                throw new IllegalStateException("Activity " + activityId + " of process " + processId + " is "
                        + activity.state(t) + ", it cannot be accepted");
            }
            WfAssignment assignment = assignment(t, activity);
            if (complete && !ignoreOwnership && !administratorMode && assignment == null) {
                throw new IllegalStateException("User " + userName + " holds no assignment of activity " + activityId);
            }
            Map<String, Object> values = values(activity.process_context(t));
            log.info((complete ? "Accepting" : "Saving") + " activity " + activityId + " of process " + processId
                    + " for " + userName + (actionName != null ? " (" + actionName + ")" : "") + ", "
                    + values.size() + " values" + (Boolean.TRUE.equals(checkForm) ? ", form checked" : ""));
            if (complete) {
                if (!values.isEmpty()) {
                    activity.set_result(t, values);
                }
                // as the engine's clients do: the user's assignment is accepted before the activity completes
                if (assignment != null && !assignment.get_accepted_status(t)) {
                    assignment.set_accepted_status(t, true);
                }
                activity.complete(t);
            } else if (!values.isEmpty()) {
                activity.set_process_context(t, values);
            }
            // the process's index table, as every route that changes the process's variables writes it; it is a
            // copy for searches (written on a connection of its own), so a failure is logged and the acceptance stands
            WfProcess process = activity.container(t);
            try {
                CoreTools.SaveVariableValuesToDB(t, XpdlPackageManager.getInstance().getPackageByWfProcess(t, process), process, null);
            } catch (Exception e) {
                log.error("The index table of process " + processId + " could not be written", e);
            }
        } catch (Exception e) {
            if (statuses != null) {
                statuses.registerActivityAcceptanceFailReason(processId, activityId, e);
            }
            throw e;
        } finally {
            disconnect(ea, t);
        }
    }

    /**
     * The synchronization that writes the acceptance's status (pm_activity_status) when the
     * transaction commits or rolls back, one per transaction; none for a plain Shark transaction.
     */
    private static WfActivityTransactionSynchronization statuses(SharkTransaction t) {
        if (!(t instanceof ExtendedSharkTransaction)) {
            return null;
        }
        ExtendedSharkTransaction est = (ExtendedSharkTransaction) t;
        String key = WfActivityTransactionSynchronization.class.getName();
        WfActivityTransactionSynchronization statuses = est.getContextProperty(key);
        if (statuses == null) {
            statuses = new WfActivityTransactionSynchronization();
            est.addContextProperty(key, statuses);
            est.addTransactionSynchronization(statuses);
        }
        return statuses;
    }

    private WfAssignment assignment(SharkTransaction t, WfActivity activity) throws Exception {
        for (WfAssignment assignment : activity.get_sequence_assignment(t, 0)) {
            if (assignment.assignee(t) != null && StringUtils.equals(userName, assignment.assignee(t).resource_key(t))) {
                return assignment;
            }
        }
        return null;
    }

    /**
     * The values to store: the given map, or the form's lines converted to the type of the process
     * variable they fill (ParseUtils); lines naming no variable of the process are left out.
     */
    private Map<String, Object> values(Map<?, ?> processContext) {
        Map<String, Object> values = new LinkedHashMap<String, Object>();
        if (context != null) {
            values.putAll(context);
        }
        if (variableLines != null) {
            for (VariableListForm line : variableLines) {
                if (line == null || StringUtils.isBlank(line.getVarName()) || !processContext.containsKey(line.getVarName())) {
                    continue;
                }
                Object current = processContext.get(line.getVarName());
                values.put(line.getVarName(), current == null ? line.getVarValue() : ParseUtils.SetObjectValue(current, line.getVarValue()));
            }
        }
        return values;
    }

    private static void disconnect(ExecutionAdministration ea, SharkTransaction t) {
        if (ea == null) {
            return;
        }
        try {
            if (t == null) {
                ea.disconnect();
            } else {
                ea.disconnect(t);
            }
        } catch (Exception e) {
            log.debug("Disconnect failed: " + e.getMessage());
        }
    }

    private static String admin(String adminName) {
        return StringUtils.isNotBlank(adminName) ? adminName
                : StringUtils.defaultIfEmpty(sharkProperties().getProperty("DEFAULT_ADMINISTRATOR_USERNAME"), "admin");
    }

    private static Properties sharkProperties() {
        Properties p = Shark.getInstance().getProperties();
        return p != null ? p : new Properties();
    }

    public String getActivityId() {
        return activityId;
    }

    public String getProcessId() {
        return processId;
    }

    public String getUserName() {
        return userName;
    }
}
