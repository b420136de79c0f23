package com.talrarex.database.notifications;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A message shown to one user (receiver) in the program: who sent it, when, its text, whether it
 * tells of a failure, and whether the user has seen (confirmed) it. Notifications sort by id.
 */
@Entity
@Table(name = "pm_notification")
public class Notification implements Serializable, Comparable<Notification> {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private Long id;

	@Column(name = "sender")
	private String sender;

	@Column(name = "receiver")
	private String receiver;

	@Column(name = "message", length = 4000)
	private String message;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "notification_date")
	private Date date;

	@Column(name = "confirmed")
	private Boolean confirmed;

	@Column(name = "failure")
	private Boolean failure;

	/** A new, unsaved notification with the same sender, receiver, text, date and flags. */
	public Notification getCopy() {
		Notification copy = new Notification();
		copy.setSender(sender);
		copy.setReceiver(receiver);
		copy.setMessage(message);
		copy.setDate(date);
		copy.setConfirmed(confirmed);
		copy.setFailure(failure);
		return copy;
	}

	@Override
	public int compareTo(Notification other) {
		if (id == null || other.id == null) {
			return id == null ? (other.id == null ? 0 : -1) : 1;
		}
		return id.compareTo(other.id);
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getReceiver() {
		return receiver;
	}

	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public Boolean getConfirmed() {
		return confirmed;
	}

	public void setConfirmed(Boolean confirmed) {
		this.confirmed = confirmed;
	}

	public Boolean getFailure() {
		return failure;
	}

	public void setFailure(Boolean failure) {
		this.failure = failure;
	}
}
