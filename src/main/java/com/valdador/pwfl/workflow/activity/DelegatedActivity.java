package com.valdador.pwfl.workflow.activity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Records that an activity of one user went to another: to a substitute (delegation) or, with
 * inactive set, away from an inactive (deactivated) user along an activity redirection.
 */
@Entity
@Table(name = "pm_delegated_activities")
public class DelegatedActivity {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long id;

    @Column(name = "activityid", length = 100)
    private String activityId;

    /** The user the activity was assigned to. */
    @Column(name = "userid", length = 100)
    private String userId;

    /** The user who got the activity in the place of userId. */
    @Column(name = "delegateduser", length = 100)
    private String delegatedUser;

    /** True when the activity left userId because userId is inactive, not by a delegation. */
    @Column(name = "inactive")
    private Boolean inactive = Boolean.FALSE;

    public DelegatedActivity() {
    }

    public DelegatedActivity(String activityId, String userId, String delegatedUser) {
        this(activityId, userId, delegatedUser, false);
    }

    public DelegatedActivity(String activityId, String userId, String delegatedUser, boolean inactive) {
        this.activityId = activityId;
        this.userId = userId;
        this.delegatedUser = delegatedUser;
        this.inactive = inactive;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public String getDelegatedUser() {
        return delegatedUser;
    }

    public void setDelegatedUser(String delegatedUser) {
        this.delegatedUser = delegatedUser;
    }

    public Boolean getInactive() {
        return Boolean.TRUE.equals(inactive);
    }

    public void setInactive(Boolean inactive) {
        this.inactive = inactive;
    }
}
