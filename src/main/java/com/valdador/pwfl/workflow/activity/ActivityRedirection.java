/*
 * Persists one redirection rule. The rule is a source user, a process definition id and activity
 * definition id pair, and the users and groups that receive matching activities. The targets live
 * in two join tables keyed by redirection_id. The source user and both target sets load eagerly,
 * so reading a redirection brings its whole rule at once.
 */
package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Where the activities of one type (process definition and activity definition) go instead of to
 * the source user while that user is deactivated: to the target users and the members of the
 * target groups.
 */
@Entity
@Table(name = "pm_activity_redirection")
public class ActivityRedirection {

    /**
     * Generated on insert, so it is null until the redirection is saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long id;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "source_user_id")
    private User sourceUser;

    /**
     * Together with activityDefId it names the activity type; both are plain id strings, not links
     * to definition rows.
     */
    @Column(name = "process_def_id", length = 100)
    private String processDefId;

    @Column(name = "activity_def_id", length = 100)
    private String activityDefId;

    /**
     * Owning side of the link: changing or replacing this set rewrites rows of
     * pm_activity_redirection_users when the redirection is saved.
     */
    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(name = "pm_activity_redirection_users", joinColumns = @JoinColumn(name = "redirection_id"),
            inverseJoinColumns = @JoinColumn(name = "user_id"))
    private Set<User> targetUsers = new HashSet<User>();

    /**
     * Stored as links to the groups themselves in pm_activity_redirection_groups, not as copies of
     * their members.
     */
    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(name = "pm_activity_redirection_groups", joinColumns = @JoinColumn(name = "redirection_id"),
            inverseJoinColumns = @JoinColumn(name = "group_id"))
    private Set<UserGroup> targetGroups = new HashSet<UserGroup>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public User getSourceUser() {
        return sourceUser;
    }

    public void setSourceUser(User sourceUser) {
        this.sourceUser = sourceUser;
    }

    public String getProcessDefId() {
        return processDefId;
    }

    public void setProcessDefId(String processDefId) {
        this.processDefId = processDefId;
    }

    public String getActivityDefId() {
        return activityDefId;
    }

    public void setActivityDefId(String activityDefId) {
        this.activityDefId = activityDefId;
    }

    public Set<User> getTargetUsers() {
        return targetUsers;
    }

    public void setTargetUsers(Set<User> targetUsers) {
        this.targetUsers = targetUsers;
    }

    public Set<UserGroup> getTargetGroups() {
        return targetGroups;
    }

    public void setTargetGroups(Set<UserGroup> targetGroups) {
        this.targetGroups = targetGroups;
    }
}
