/*
 * Holds one share of a user calendar. The calendar id is required, and the target is a user name
 * or a group name; the share service requires exactly one of the two to be non-blank.
 */
package com.valdador.pwfl.calendar.user;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A user calendar shared with one user or one group, at a permission level.
 */
@Entity
@Table(name = "pwfl_user_calendar_share")
@Getter
@Setter
@NoArgsConstructor
public class UserCalendarShare {

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private Long id;

	@Column(nullable = false)
	private Long calendarId;

	private String userName;

	private String groupName;

	/**
	 * Stored as the constant's name, so renaming a constant would no longer match saved rows. A
	 * new share starts as VIEW_ONLY.
	 */
	@Enumerated(EnumType.STRING)
	@Column(nullable = false)
	private UserCalendarSharePermissionLevel permissionLevel = UserCalendarSharePermissionLevel.VIEW_ONLY;
}
