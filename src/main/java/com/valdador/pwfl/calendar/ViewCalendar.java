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
 * A calendar that shows the rows of a user's view (documents or processes) as events, by the view's date columns; it belongs to the user who made it.
 */
@Entity
@Table(name = "pwfl_view_calendar")
@Getter
@Setter
@NoArgsConstructor
public class ViewCalendar implements Calendar {

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private Long id;

	@Column(nullable = false)
	private String name;

	private String color;

	/** The user name of the owner. */
	@Column(nullable = false)
	private String owner;

	/** The id of the view whose rows the calendar shows as events. */
	private String viewId;
}
