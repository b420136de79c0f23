/*
 * Maps an engine activity row onto the Activity interface and converts storage forms into the
 * program's types in the getters and setters. The state column is read twice. It is read as an
 * ActivityState through ActivityStateConverter, which stores the enum's table key, and as the
 * read-only activityState association for queries; only the first of these writes the column. The
 * three time columns hold epoch milliseconds and are exposed as Date through toDate and toMillis.
 * The process and the assignments load lazily, and this entity writes neither link.
 */
package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.workflow.process.ProcessEntity;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * A workflow activity as the engine stores it: a row of its activities table. The engine writes
 * the rows; the program reads them (finders) and changes an activity's state. Times are kept by
 * the engine as milliseconds.
 */
@Entity
@Table(name = "activities")
public class ActivityEntity implements Activity {

    /**
     * The engine's numeric key (oid); finders locate an activity by the textual processId and
     * activityId pair instead.
     */
    @Id
    @Column(name = "oid")
    private Long objectId;

    @Column(name = "id", length = 100)
    private String activityId;

    @Column(name = "activitydefinitionid", length = 90)
    private String activityDefinitionId;

    @Column(name = "processid", length = 100)
    private String processId;

    /**
     * Read only, because the engine writes the process column: setProcess changes only the
     * in-memory reference, never the stored link.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "process", insertable = false, updatable = false)
    private ProcessEntity process;

    /** User name of the activity's performer (who accepted it). */
    @Column(name = "resourceid", length = 100)
    private String resourceId;

    /**
     * Stored as the state's key, e.g. RUNNING is written as 1000001; a stored key the enum does
     * not know makes loading throw IllegalArgumentException from ActivityState.getState.
     */
    @Convert(converter = ActivityStateConverter.class)
    @Column(name = "state")
    private ActivityState state;

    /** The same state as its row of the engine's activitystates table, for queries by name. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "state", insertable = false, updatable = false)
    private ActivityStateEntity activityState;

    @Column(name = "name", length = 254)
    private String name;

    @Column(name = "description", length = 254)
    private String description;

    /**
     * The activation time, read back through getCreatedTime; the engine leaves it as 0 or less
     * when no time is set.
     */
    @Column(name = "activated")
    private Long lActivatedTime;

    @Column(name = "accepted")
    private Long lAcceptedTime;

    @Column(name = "laststatetime")
    private Long lLastStateTime;

    /**
     * Inverse side, owned by ActivityAssignment.activity, so adding to this set alone stores no
     * assignment.
     */
    @OneToMany(mappedBy = "activity", fetch = FetchType.LAZY)
    private Set<ActivityAssignment> assignments = new HashSet<ActivityAssignment>();

    @Override
    public Long getObjectId() {
        return objectId;
    }

    public void setObjectId(Long objectId) {
        this.objectId = objectId;
    }

    @Override
    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    @Override
    public String getActivityDefinitionId() {
        return activityDefinitionId;
    }

    public void setActivityDefinitionId(String activityDefinitionId) {
        this.activityDefinitionId = activityDefinitionId;
    }

    @Override
    public String getProcessId() {
        return processId;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    @Override
    public ProcessEntity getProcess() {
        return process;
    }

    public void setProcess(ProcessEntity process) {
        this.process = process;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    @Override
    public ActivityState getState() {
        return state;
    }

    /**
     * Only this field writes the state column; getActivityState still holds the row loaded earlier
     * until the entity is read again.
     */
    public void setState(ActivityState state) {
        this.state = state;
    }

    public ActivityStateEntity getActivityState() {
        return activityState;
    }

    @Override
    public boolean isOpen() {
        // Open means running, not started or suspended, while a null state counts as not open.
        return ActivityState.isOpen(state);
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public Date getCreatedTime() {
        // Goes through toDate, e.g. a stored 0 gives null and 60000 gives one minute after the
        // epoch.
        return toDate(lActivatedTime);
    }

    public void setCreatedTime(Date createdTime) {
        this.lActivatedTime = toMillis(createdTime);
    }

    @Override
    public Date getStartedTime() {
        return toDate(lAcceptedTime);
    }

    /**
     * Stored in the accepted column; passing null stores SQL NULL, not the engine's 0.
     */
    public void setStartedTime(Date startedTime) {
        this.lAcceptedTime = toMillis(startedTime);
    }

    @Override
    public Date getLastStateTime() {
        return toDate(lLastStateTime);
    }

    public void setLastStateTime(Date lastStateTime) {
        this.lLastStateTime = toMillis(lastStateTime);
    }

    public Set<ActivityAssignment> getAssignments() {
        return assignments;
    }

    public void setAssignments(Set<ActivityAssignment> assignments) {
        this.assignments = assignments;
    }

    /** The engine keeps a time never reached (not accepted yet) as 0 or less. */
    private static Date toDate(Long millis) {
        return millis == null || millis <= 0 ? null : new Date(millis);
    }

    /**
     * Null stays null, so clearing a time writes NULL, which toDate also reads back as null.
     */
    private static Long toMillis(Date date) {
        return date == null ? null : date.getTime();
    }

    @Override
    public String toString() {
        return "Activity[" + processId + "/" + activityId + " " + state + "]";
    }
}
