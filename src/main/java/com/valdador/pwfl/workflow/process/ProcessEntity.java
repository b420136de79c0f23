package com.valdador.pwfl.workflow.process;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A workflow process as the engine stores it: a row of its processes table. The engine writes the
 * rows; the program reads them. Times are kept by the engine as milliseconds.
 */
@Entity
@Table(name = "processes")
public class ProcessEntity implements Process {

    @Id
    @Column(name = "oid")
    private Long objectId;

    @Column(name = "id", length = 100)
    private String processId;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "processdefinition")
    private ProcessDefinition processDefinition;

    /** The name the engine gave the process (not translated). */
    @Column(name = "name", length = 254)
    private String rawName;

    @Column(name = "description", length = 4000)
    private String description;

    /** User name of the process's creator. */
    @Column(name = "resourcerequesterid", length = 100)
    private String creator;

    /** The key of the state's row of the engine's processstates table. */
    @Column(name = "state")
    private Long stateObjectId;

    @Column(name = "created")
    private Long lCreatedTime;

    @Column(name = "started")
    private Long lStartedTime;

    @Column(name = "laststatetime")
    private Long lLastStateTime;

    /** Index values read with the process by the finders by indexes. */
    @Transient
    private Map<String, Object> indexValues = new HashMap<String, Object>();

    @Override
    public Long getObjectId() {
        return objectId;
    }

    public void setObjectId(Long objectId) {
        this.objectId = objectId;
    }

    @Override
    public String getProcessId() {
        return processId;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    @Override
    public ProcessDefinition getProcessDefinition() {
        return processDefinition;
    }

    public void setProcessDefinition(ProcessDefinition processDefinition) {
        this.processDefinition = processDefinition;
    }

    public String getRawName() {
        return rawName;
    }

    public void setRawName(String rawName) {
        this.rawName = rawName;
    }

    @Override
    public String getName() {
        return rawName;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCreator() {
        return creator;
    }

    @Override
    public ProcessState getState() {
        return stateObjectId == null ? null : ProcessState.getState(stateObjectId);
    }

    public Date getCreatedTime() {
        return toDate(lCreatedTime);
    }

    @Override
    public Date getStartedTime() {
        return toDate(lStartedTime);
    }

    @Override
    public Date getLastStateTime() {
        return toDate(lLastStateTime);
    }

    @Override
    public Object getIndexValue(String indexId) {
        return indexValues.get(indexId);
    }

    public void setIndexValue(String indexId, Object value) {
        indexValues.put(indexId, value);
    }

    /** The index values by index id, as the finder's rows (JSON) carry them, though the field is no column (@Transient). */
    @JsonProperty
    public Map<String, Object> getIndexValues() {
        return indexValues;
    }

    /** The engine keeps a time never reached as 0 or less. */
    private static Date toDate(Long millis) {
        return millis == null || millis <= 0 ? null : new Date(millis);
    }

    @Override
    public String toString() {
        return "Process[" + processId + "]";
    }
}
