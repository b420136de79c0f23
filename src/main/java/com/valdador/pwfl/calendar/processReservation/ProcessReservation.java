package com.valdador.pwfl.calendar.processReservation;

import com.valdador.pwfl.calendar.support.LocalDateTimeConverter;

import java.time.LocalDateTime;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A calendar resource booked by a process for a span of time (UTC; an all-day reservation covers its start
 * date through its end date). The name template is what the resource's calendar shows for it.
 */
@Entity
@Table(name = "pwfl_process_reservation")
@Getter
@Setter
@NoArgsConstructor
public class ProcessReservation {

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private Long id;

	@Column(nullable = false)
	private String processId;

	@Column(nullable = false)
	private Long calendarResourceId;

	private boolean allDay;

	@Convert(converter = LocalDateTimeConverter.class)
	@Column(nullable = false)
	private LocalDateTime startDateTimeUtc;

	@Convert(converter = LocalDateTimeConverter.class)
	@Column(nullable = false)
	private LocalDateTime endDateTimeUtc;

	private String nameTemplate;
}
