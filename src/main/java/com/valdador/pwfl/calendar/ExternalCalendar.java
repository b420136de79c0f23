package com.valdador.pwfl.calendar;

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
 * A calendar read from outside the program (an iCalendar address); it belongs to the user who added it.
 */
@Entity
@Table(name = "pwfl_external_calendar")
@Getter
@Setter
@NoArgsConstructor
public class ExternalCalendar implements Calendar {

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private Long id;

	@Column(nullable = false)
	private String name;

	private String color;

	/** The user name of the owner. */
	@Column(nullable = false)
	private String owner;

	/** The address of the calendar (iCalendar) the events are read from. */
	@Column(length = 2000)
	private String url;
}
