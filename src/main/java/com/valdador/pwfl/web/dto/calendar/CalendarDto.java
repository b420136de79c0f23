package com.valdador.pwfl.web.dto.calendar;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A calendar the user sees, as the calendar screen lists it: id, name, colour and its type (USER for a user's own
 * calendar, PROCESS for a process calendar, VIEW and EXTERNAL for view and external calendars, else the calendar
 * class's name).
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CalendarDto {
    private Long id;
    private String name;
    private String color;
    private String calendarType;
}
