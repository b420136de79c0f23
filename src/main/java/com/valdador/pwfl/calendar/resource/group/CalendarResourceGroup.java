package com.valdador.pwfl.calendar.resource.group;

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
 * A group of calendar resources (the rooms of a building…), possibly inside a parent group.
 */
@Entity
@Table(name = "pwfl_calendar_resource_group")
@Getter
@Setter
@NoArgsConstructor
public class CalendarResourceGroup {

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private Long id;

	@Column(nullable = false)
	private String name;

	private String description;

	private Long parentResourceGroupId;
}
