/*
 * Hibernate maps each instance to one row of pm_activity_status. The status type is stored as an
 * integer code, and getTypeAsEnum and setTypeByEnum convert that code to and from
 * ActivityStatusType.
 */
package com.talrarex.database.workflow.activities;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

/**
 * One status of an activity's acceptance (row of pm_activity_status). An activity has at most one
 * newest status; ActivityStatusManager keeps that rule. Every property is a wrapper type, so that
 * Example queries built from the constructor match only on the values given.
 */
@Entity
@Table(name = "pm_activity_status")
public class ActivityStatus {

    /**
     * The key is stored in the status_id column, while the property is named id. Queries written
     * against properties use id; native SQL uses status_id.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "status_id")
    private Long id;

    /**
     * This holds the workflow engine's process id as a string of at most 100 characters. It is not
     * a relation.
     */
    @Column(name = "process_id", length = 100)
    private String processId;

    /**
     * Together with processId, this names the activity whose statuses form one history. The newest
     * flag is meant to be true for at most one of them.
     */
    @Column(name = "activity_id", length = 100)
    private String activityId;

    @Column(name = "status_author", length = 100)
    private String authorUserName;

    /**
     * TIMESTAMP keeps the time of day as well as the date, so statuses written on the same day can
     * still be ordered.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "status_date")
    private Date createDate;

    /** A code of {@link ActivityStatusType}. */
    @Column(name = "status_type")
    private Integer type;

    /**
     * A null value is neither true nor false, so a query for newest = true or newest = false skips
     * such rows.
     */
    @Column(name = "status_is_newest")
    private Boolean newest;

    @Column(name = "status_message", length = 4000)
    private String message;

    /**
     * This is a Long, so null stands for no acceptance time. Its unit is defined by the code that
     * writes it.
     */
    @Column(name = "activity_acceptance_time")
    private Long acceptanceTime;

    @Column(name = "check_form_accept")
    private Boolean checkFormAccept;

    public ActivityStatus() {
    }

    /**
     * Every argument may be null, which leaves that property unset. The id is never set here and
     * is given only when the row is saved.
     */
    public ActivityStatus(String processId, String activityId, String authorUserName, Date createDate, Integer type,
            Boolean newest, String message, Long acceptanceTime, Boolean checkFormAccept) {
        this.processId = processId;
        this.activityId = activityId;
        this.authorUserName = authorUserName;
        this.createDate = createDate;
        this.type = type;
        this.newest = newest;
        this.message = message;
        this.acceptanceTime = acceptanceTime;
        this.checkFormAccept = checkFormAccept;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public String getAuthorUserName() {
        return authorUserName;
    }

    public void setAuthorUserName(String authorUserName) {
        this.authorUserName = authorUserName;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    /**
     * Returns null when no code is stored. Otherwise it converts the code through
     * ActivityStatusType.createActivityStatus, which decides what happens for a code it does not
     * know.
     */
    @Transient
    public ActivityStatusType getTypeAsEnum() {
        return type == null ? null : ActivityStatusType.createActivityStatus(type);
    }

    /**
     * Passing null clears the stored code, so a following getTypeAsEnum() returns null. Any other
     * value stores its getStatusCode().
     */
    public void setTypeByEnum(ActivityStatusType type) {
        this.type = type == null ? null : type.getStatusCode();
    }

    public Boolean getNewest() {
        return newest;
    }

    public void setNewest(Boolean newest) {
        this.newest = newest;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Long getAcceptanceTime() {
        return acceptanceTime;
    }

    public void setAcceptanceTime(Long acceptanceTime) {
        this.acceptanceTime = acceptanceTime;
    }

    public Boolean getCheckFormAccept() {
        return checkFormAccept;
    }

    public void setCheckFormAccept(Boolean checkFormAccept) {
        this.checkFormAccept = checkFormAccept;
    }
}
