package com.valdador.pwfl.calendar.resource;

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
 * Something that calendar events book (a room, a car…), in a resource group.
 */
@Entity
@Table(name = "pwfl_calendar_resource")
@Getter
@Setter
@NoArgsConstructor
public class CalendarResource {

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private Long id;

	@Column(nullable = false)
	private String name;

	private String description;

	private Long resourceGroupId;

	/** An inactive resource is booked no more (the user's tree leaves it out unless asked for it). */
	private boolean active = true;

	@Enumerated(EnumType.STRING)
	private CalendarResourceOverlappingEventsOptions allowOverlappingEvents = CalendarResourceOverlappingEventsOptions.NEVER;
}
