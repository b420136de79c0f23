package com.valdador.pwfl.web.dto.calendar;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** A share of a process calendar with one user or one group, as the sharing screen shows it. */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ProcessCalendarShareDto {
    private Long id;
    private Long calendarId;
    private String userName;
    private String groupName;
}
