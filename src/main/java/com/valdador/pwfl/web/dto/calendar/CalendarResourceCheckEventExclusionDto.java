package com.valdador.pwfl.web.dto.calendar;

import com.valdador.pwfl.web.dto.calendar.event.EventDto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The event being edited, to leave out of a resource occupation check; with a start (ISO offset date-time),
 * only its occurrence that starts then.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CalendarResourceCheckEventExclusionDto {
    private EventDto eventDto;
    private boolean allDay;
    private String startDateTimeUTC;
    private String endDateTimeUTC;
}
