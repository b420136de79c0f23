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
 * A calendar that a user made for his own events; its owner shares it with other users or groups.
 */
@Entity
@Table(name = "pwfl_user_calendar")
@Getter
@Setter
@NoArgsConstructor
public class UserCalendar implements Calendar {

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private Long id;

	@Column(nullable = false)
	private String name;

	private String color;

	/** The user name of the owner. */
	@Column(nullable = false)
	private String owner;

	public UserCalendar(String name, String color, String owner) {
		this.name = name;
		this.color = color;
		this.owner = owner;
	}
}
