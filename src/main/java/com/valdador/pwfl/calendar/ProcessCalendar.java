package com.valdador.pwfl.calendar;

import com.valdador.pwfl.calendar.process.ProcessCreateType;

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
 * A calendar that shows the processes of one process definition as events, their start and end taken from
 * two process variables; shared with users or groups by an administrator.
 */
@Entity
@Table(name = "pwfl_process_calendar")
@Getter
@Setter
@NoArgsConstructor
public class ProcessCalendar implements Calendar {

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private Long id;

	@Column(nullable = false)
	private String name;

	private String color;

	private String processDefId;

	private String variableIdStartDateTime;

	private String variableIdEndDateTime;

	@Enumerated(EnumType.STRING)
	private ProcessCreateType processCreateType = ProcessCreateType.DISABLED;

	public ProcessCalendar(String name, String color, String processDefId) {
		this.name = name;
		this.color = color;
		this.processDefId = processDefId;
	}
}
