/*
 * Maps one user setting to a pm_userdata row tied to its user by the userid foreign key; the name
 * and owner are fixed at construction, and only the value can change.
 */
package com.valdador.pwfl.administration.user;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * One setting of one user: a name/value row that {@link UserSettingsService} reads and writes.
 */
@Entity
@Table(name = "pm_userdata")
public class UserData implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * optional = false with a non-null join column means every row must belong to a user.
	 */
	@ManyToOne(optional = false)
	@JoinColumn(name = "userid", nullable = false)
	private User user;

	@Column(name = "fieldname", nullable = false)
	private String fieldName;

	/**
	 * The mapping caps the value at 4000 characters; null is allowed.
	 */
	@Column(name = "fieldvalue", length = 4000)
	private String fieldValue;

	/**
	 * Protected, so only Hibernate and subclasses use it when loading rows.
	 */
	protected UserData() {
	}

	public UserData(User user, String fieldName, String fieldValue) {
		this.user = user;
		this.fieldName = fieldName;
		this.fieldValue = fieldValue;
	}

	public User getUser() {
		return user;
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getFieldValue() {
		return fieldValue;
	}

	public void setFieldValue(String fieldValue) {
		this.fieldValue = fieldValue;
	}
}
