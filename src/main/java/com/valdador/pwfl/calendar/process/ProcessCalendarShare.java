/*
 * Persistent row granting one process calendar to a user name or a group name. The calendar is
 * referenced by its plain id rather than a mapped relation, and readers match userName or
 * groupName against the viewing user.
 */
package com.valdador.pwfl.calendar.process;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A process calendar shown to one user or one group.
 */
@Entity
@Table(name = "pwfl_process_calendar_share")
@Getter
@Setter
@NoArgsConstructor
public class ProcessCalendarShare {

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private Long id;

	@Column(nullable = false)
	private Long calendarId;

	private String userName;

	private String groupName;
}
