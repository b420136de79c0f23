package com.valdador.pwfl.workflow.activity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * The assignment of an activity to a user, as the engine stores it: a row of its assignmentstable.
 * The engine writes the rows; the program reads who may do an activity.
 */
@Entity
@Table(name = "assignmentstable")
public class ActivityAssignment {

    @Id
    @Column(name = "oid")
    private Long objectId;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "activity")
    private ActivityEntity activity;

    /** User name of the assigned user. */
    @Column(name = "resourceid", length = 100)
    private String userName;

    /** 1 when the user has accepted the activity. */
    @Column(name = "isaccepted")
    private Short accepted;

    /** 1 while the assignment holds. */
    @Column(name = "isvalid")
    private Short valid;

    public Long getObjectId() {
        return objectId;
    }

    public ActivityEntity getActivity() {
        return activity;
    }

    public String getUserName() {
        return userName;
    }

    public boolean isAccepted() {
        return accepted != null && accepted == 1;
    }

    public boolean isValid() {
        return valid != null && valid == 1;
    }
}
