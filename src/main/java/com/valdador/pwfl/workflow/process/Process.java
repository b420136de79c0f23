package com.valdador.pwfl.workflow.process;

import java.util.Date;

/**
 * A workflow process: one running (or finished) instance of a process definition, as the engine
 * keeps it.
 */
public interface Process {

    /** The engine's key of the process's row. */
    Long getObjectId();

    String getProcessId();

    String getName();

    String getDescription();

    ProcessDefinition getProcessDefinition();

    ProcessState getState();

    /** When the process was started, null if never. */
    Date getStartedTime();

    /** When the process's state last changed (for a closed process: when it ended). */
    Date getLastStateTime();

    /**
     * @return the value of the named index of the process, as a finder by indexes read it; null
     *         when not read or empty
     */
    Object getIndexValue(String indexId);
}
