/*
 * Holds the definition ids and display names of a workflow process and one of its activities,
 * resolved through the Shark engine. The two-argument constructor first asks Shark's admin
 * interface for the definition ids of a running process and activity instance, then reads both
 * names from the XPDL package. resolveProcessAndActivityNames skips the first step for callers
 * that already know the definition ids. Lookup failures are logged rather than thrown, and the
 * names fall back to the ids.
 */
package com.valdador.pwfl.audit.object;

import com.talrarex.util.SharkFunctions;
import com.talrarex.util.XpdlPackageManager;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfservice.AdminMisc;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

public class ActivityDef {

    public final static Logger log = Logger.getLogger(ActivityDef.class);
    private String processId;
    private String activityId;
    private String processDefId;
    private String activityDefId;
    private String processName;
    private String activityName;

    public ActivityDef() {
    }

    public ActivityDef(String processId, String activityId) {
        this.processId = processId;
        this.activityId = activityId;
        // Order matters: the name lookup reads the definition ids set by the previous call. If
        // that call fails, the ids stay null and so do the fallback names.
        setProcessAndActivityDefIds();
        setProcessAndActivityNames();
    }

    private void setProcessAndActivityDefIds() {

        AdminMisc am = null;
        SharkTransaction st = null;

        // The transaction is cleared in finally whenever it was created. If createTransaction
        // itself throws, st stays null and there is nothing to clear.
        try {
            st = Shark.getInstance().createTransaction();
            am = Shark.getInstance().getAdminInterface().getAdminMisc();
            processDefId = am.getProcessDefinitionId(st, processId);
            // If the process lookup throws, this line is skipped and activityDefId keeps its
            // earlier value.
            activityDefId = am.getActivityDefinitionId(st, processId, activityId);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        } finally {
            if (st != null) {
                SharkFunctions.ClearSharkTransaction(st);
            }
        }
    }

    /**
     * Overwrites any definition ids already stored before resolving the names.
     */
    public void resolveProcessAndActivityNames(String processDefId, String activityDefId) {
        this.processDefId = processDefId;
        this.activityDefId = activityDefId;
        setProcessAndActivityNames();
    }

    private void setProcessAndActivityNames() {
        try {

            org.enhydra.shark.xpdl.elements.Package pack = XpdlPackageManager.getInstance().getPackageByProcessDefinitionId(processDefId);
            WorkflowProcess wp = pack.getWorkflowProcess(processDefId);
            // A missing package, process or activity surfaces here or below as a
            // NullPointerException. The catch then resets both names to the ids, even if
            // processName was already assigned.
            Activity activity = wp.getActivity(activityDefId);
            processName = wp.getName();
            activityName = activity.getName();

        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // A null id leaves the matching name null.
            processName = processDefId;
            activityName = activityDefId;
        }
    }

    public String getProcessId() {
        return processId;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    public String getProcessDefId() {
        return processDefId;
    }

    public void setProcessDefId(String processDefId) {
        this.processDefId = processDefId;
    }

    public String getActivityDefId() {
        return activityDefId;
    }

    public void setActivityDefId(String activityDefId) {
        this.activityDefId = activityDefId;
    }

    public String getProcessName() {
        return processName;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }

    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }
}
