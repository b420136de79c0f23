package com.valdador.pwfl.calendar.resource.share;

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
 * A calendar resource, or a group of them, made available to one user or one group of users.
 */
@Entity
@Table(name = "pwfl_calendar_resource_share")
@Getter
@Setter
@NoArgsConstructor
public class CalendarResourceShare {

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private Long id;

	private String username;

	/** The name of the group of users. */
	@Column(name = "group_name")
	private String group;

	private Long resourceId;

	private Long resourceGroupId;
}
