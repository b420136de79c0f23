/*
 * Exposes REST endpoints under calendar/processReservation that create, delete and count process
 * reservations by passing request data to ProcessReservationService. The controller keeps no state
 * of its own. Its only work is reshaping time values before it delegates: reservation bounds go
 * through CalendarDateConverter together with the all-day flag, and the bounds for a count are
 * moved to UTC local date-times.
 */
package com.valdador.pwfl.web.controller.api.calendar;

import com.valdador.pwfl.calendar.processReservation.ProcessReservationService;
import com.valdador.pwfl.calendar.support.CalendarDateConverter;
import com.valdador.pwfl.web.dto.calendar.processReservation.ProcessReservationDto;

import io.swagger.annotations.Api;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;

import lombok.RequiredArgsConstructor;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("calendar/processReservation")
@RequiredArgsConstructor
@Api(hidden = true)
public class ProcessReservationController {

    private final ProcessReservationService processReservationService;
    private final CalendarDateConverter calendarDateConverter;

    @PostMapping
    @ResponseStatus(HttpStatus.CREATED)
    public long createReservation(@RequestBody ProcessReservationDto processReservationDto) {
        // Both bounds go through the converter with the same allDay flag, so the start and end of
        // an all-day reservation are read the same way. The service receives these converted
        // values, not the raw DTO fields, and the response is 201 Created with the long value the
        // service returns.
        LocalDateTime startDateTimeUtc = calendarDateConverter.toLocalDateTime(processReservationDto.startDateTimeUtc(), processReservationDto.allDay());
        LocalDateTime endDateTimeUtc = calendarDateConverter.toLocalDateTime(processReservationDto.endDateTimeUtc(), processReservationDto.allDay());
        return processReservationService.createReservation(
                processReservationDto.processId(),
                processReservationDto.calendarResourceId(),
                processReservationDto.allDay(),
                startDateTimeUtc,
                endDateTimeUtc,
                processReservationDto.nameTemplate()
        );
    }

    /**
     * Deletion returns no body, so the response is 200 with an empty body. Any exception from the
     * service propagates to the framework's error handling.
     */
    @DeleteMapping("{id}")
    public void deleteReservation(@PathVariable long id) {
        processReservationService.deleteReservation(id);
    }

    /**
     * Only resourceId is required. Either period bound may be omitted, and a missing bound reaches
     * the service as null, so the service decides what an open-ended period means.
     */
    @GetMapping("count")
    public long countByResourceIdAndPeriod(@RequestParam Long resourceId,
                                           @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime fromDateTime,
                                           @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime toDateTime) {
        // atZoneSameInstant keeps the moment and rewrites the clock in UTC, so 10:00+02:00 becomes
        // 08:00 before the offset is dropped. This way the service receives offset-free values
        // that are all expressed in UTC, whatever offset each client sent.
        LocalDateTime fromDateTimeUtc = fromDateTime != null ? fromDateTime.atZoneSameInstant(ZoneOffset.UTC).toLocalDateTime() : null;
        LocalDateTime toDateTimeUtc = toDateTime != null ? toDateTime.atZoneSameInstant(ZoneOffset.UTC).toLocalDateTime() : null;
        return processReservationService.countReservationsByResourceAndPeriod(
                resourceId, fromDateTimeUtc, toDateTimeUtc
        );
    }
}
