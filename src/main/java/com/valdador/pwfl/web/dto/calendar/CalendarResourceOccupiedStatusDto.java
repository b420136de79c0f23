package com.valdador.pwfl.web.dto.calendar;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Whether one calendar resource is booked during the period asked about. */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CalendarResourceOccupiedStatusDto {
    private Long resourceId;
    private boolean occupied;
}
