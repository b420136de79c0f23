package com.valdador.pwfl.workflow.process;

import com.valdador.pwfl.workflow.activity.ActivityType;
import com.valdador.pwfl.workflow.assignment.WfParticipant;
import com.valdador.pwfl.workflow.process.util.CreateProcessResult;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.util.List;
import java.util.Map;

/**
 * Works with processes through the workflow engine: creates them, reads and writes their
 * variables, and tells about the process types (definitions) the loaded packages hold.
 */
public interface ProcessService {

    /**
     * @param joins associations to fetch with the process (e.g. "processDefinition")
     * @return the process, or null if there is none with that id
     */
    Process getProcess(String processId, String... joins);

    /** @return the process variables (the process context) */
    Map<String, Object> getProcessContext(String processId);

    /** Sets the process variables given in the map; the others keep their values. */
    void setProcessContext(String processId, Map<String, Object> processContext);

    /**
     * Creates and starts a process as the definition says (package, process definition, creator,
     * variables).
     *
     * @return the new process's id
     */
    String createProcess(ProcessBuilderDefinition definition);

    /** Like {@link #createProcess}, telling the process and its first activities. */
    CreateProcessResult createProcessWithResult(ProcessBuilderDefinition definition);

    /** @return the newest loaded definition with this id, or null */
    ProcessDefinition getProcessDefinition(String processDefId);

    /** @return the indexes defined for the process type */
    List<ProcessIndex> getProcessIndexes(String processDefId);

    /** @param onlyActive only the process types of the packages' newest versions */
    List<ProcessType> getAllProcessTypes(boolean onlyActive);

    /** @return the process types the user may start */
    List<ProcessType> getProcessTypesForUser(String userName);

    /** @return the process types of these definitions, one per id, unknown ids left out */
    List<ProcessType> getProcessTypesForProcessDefIds(List<String> processDefIds);

    /** @return the manual activity types of the process type */
    List<ActivityType> getActivityTypes(String processDefId);

    /** @return the manual activity types of the process type by the id of the participant performing them */
    Map<String, List<ActivityType>> getRoleActivityMap(String processDefId);

    /** @return the participants (roles) the process type declares */
    List<WfParticipant> getParticipantsFromProcess(String processDefId);

    /** @return the document classes assigned to the process type */
    List<ProcessDocumentClass> getProcessDefDocumentClasses(String processDefId);

    /** Removes the assignment of a document class to a process type. */
    void deleteDocClassFromProcess(Long processDocClassId);
}
