package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.workflow.process.ProcessEntity;

import java.util.Date;

/**
 * A workflow activity: one step of a running process, as the engine keeps it.
 */
public interface Activity {

    /** The engine's key of the activity's row. */
    Long getObjectId();

    String getActivityId();

    String getActivityDefinitionId();

    String getProcessId();

    ProcessEntity getProcess();

    String getName();

    String getDescription();

    ActivityState getState();

    /** Whether the activity is still open (running, not started or suspended). */
    boolean isOpen();

    /** When the activity was created (activated). */
    Date getCreatedTime();

    /** When the activity was accepted (started) by its performer, null if never. */
    Date getStartedTime();

    /** When the activity's state last changed. */
    Date getLastStateTime();
}
