package com.talrarex.database;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A delegated activity as the older code reads it: a row of pm_delegated_activities (the table of
 * DelegatedActivity). userId is the user the activity was assigned to, delegatedUser the user who
 * got it in userId's place; inactive is true when it moved because userId is inactive, not by a
 * delegation.
 */
@Entity
@Table(name = "pm_delegated_activities")
public class DelegatedActivitiesTable {

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private Long id;

	@Column(name = "activityid", length = 100)
	private String activityId;

	@Column(name = "userid", length = 100)
	private String userId;

	@Column(name = "delegateduser", length = 100)
	private String delegatedUser;

	@Column(name = "inactive")
	private Boolean inactive = Boolean.FALSE;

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
		return inactive;
	}

	public void setInactive(Boolean inactive) {
		this.inactive = inactive;
	}
}
