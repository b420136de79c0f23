/*
 * Maps one comment row of pm_activitycomments through JPA, with a getter and a setter for each
 * column; callers fill it through the setters before saving.
 */
package com.talrarex.database;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A comment that a user wrote on an activity of a process (pm_activitycomments); timestamp is the
 * time of writing in milliseconds since the epoch.
 */
@Entity
@Table(name = "pm_activitycomments")
public class CommentsTable {

	/**
	 * AUTO lets the persistence provider choose how ids are generated, so a new comment has a null
	 * id until it is saved.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private Long id;

	/**
	 * Process and activity ids are kept as strings of up to 100 characters, not as links to other
	 * entities, so nothing here checks that they exist.
	 */
	@Column(name = "processid", length = 100)
	private String processId;

	@Column(name = "activityid", length = 100)
	private String activityId;

	@Column(name = "userid", length = 100)
	private String userId;

	@Column(name = "comment", length = 4000)
	private String comment;

	@Column(name = "timestamp")
	private Long timestamp;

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

	public Long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}
}
