package com.valdador.pwfl.workflow.activity.util;

import com.talrarex.i18n.I18Nxpdl;

import java.util.Map;

/**
 * What accepting an activity needs: which activity, who accepts it (the executor), with which
 * action (the accept button's action name) and the variables to set in its context on the way.
 * With ignoreOwnerShip the activity is accepted even if the executor does not hold it.
 */
public class AcceptationDefinition {

    private String processId;
    private String activityId;
    private String executor;
    private String actionName;
    private Map<String, Object> contextMap;
    private boolean ignoreOwnerShip;
    private I18Nxpdl i18nXpdl;

    public AcceptationDefinition() {
    }

    public AcceptationDefinition(String processId, String activityId, String executor, String actionName) {
        this(processId, activityId, executor, actionName, null);
    }

    public AcceptationDefinition(String processId, String activityId, String executor, String actionName,
            Map<String, Object> contextMap) {
        this.processId = processId;
        this.activityId = activityId;
        this.executor = executor;
        this.actionName = actionName;
        this.contextMap = contextMap;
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

    public String getExecutor() {
        return executor;
    }

    public void setExecutor(String executor) {
        this.executor = executor;
    }

    public String getActionName() {
        return actionName;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public Map<String, Object> getContextMap() {
        return contextMap;
    }

    public void setContextMap(Map<String, Object> contextMap) {
        this.contextMap = contextMap;
    }

    public boolean getIgnoreOwnerShip() {
        return ignoreOwnerShip;
    }

    public void setIgnoreOwnerShip(boolean ignoreOwnerShip) {
        this.ignoreOwnerShip = ignoreOwnerShip;
    }

    public I18Nxpdl getI18nXpdl() {
        return i18nXpdl;
    }

    public void setI18nXpdl(I18Nxpdl i18nXpdl) {
        this.i18nXpdl = i18nXpdl;
    }
}
