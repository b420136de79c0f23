/*
 * Holds one comment row as a plain JPA entity: Hibernate maps each field to its column, and the
 * accessors pass values through unchanged, with no checks or defaults beyond those the fields
 * declare.
 */
package com.valdador.pwfl.workflow.process;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A comment a user wrote on a process in one of its activities (row of pm_activitycomments). The
 * timestamp is in milliseconds.
 */
@Entity
@Table(name = "pm_activitycomments")
public class Comment {

    /**
     * Stays null until the entity is persisted; the AUTO strategy lets the persistence provider
     * choose how the key is generated.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long id;

    /**
     * The column definitions cap this id, and activityId and userId below, at 100 characters.
     */
    @Column(name = "processid", length = 100)
    private String processId;

    @Column(name = "activityid", length = 100)
    private String activityId;

    @Column(name = "userid", length = 100)
    private String userId;

    @Column(name = "comment", length = 4000)
    private String comment;

    /**
     * A primitive long, so a comment whose time was never set is stored as 0, not null.
     */
    @Column(name = "timestamp")
    private long timestamp;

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

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
