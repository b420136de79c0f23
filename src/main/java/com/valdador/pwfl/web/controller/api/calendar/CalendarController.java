/*
 * Serves read-only calendar data: the calendars of the signed-in user, the events of one resource
 * within a time window, and the holiday dates of a year. The first two handlers reload the current
 * user with its groups through UserService before querying CalendarFacade. CalendarMapper then
 * turns the domain objects into DTOs, and event mapping also receives the user. Holidays come from
 * HolidaysCache and need no user.
 */
package com.valdador.pwfl.web.controller.api.calendar;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.calendar.Period;
import com.valdador.pwfl.calendar.api.CalendarFacade;
import com.valdador.pwfl.calendar.support.HolidaysCache;
import com.valdador.pwfl.web.dto.calendar.CalendarDto;
import com.valdador.pwfl.web.dto.calendar.event.EventDto;
import com.valdador.pwfl.web.support.calendar.CalendarMapper;

import io.swagger.annotations.Api;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(hidden = true)
@RestController
@RequestMapping("calendar")
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class CalendarController {

    private final CalendarFacade calendarFacade;
    private final UserService userService;
    private final CalendarMapper calendarMapper;
    private final HolidaysCache holidaysCache;

    @GetMapping
    public List<CalendarDto> getCalendarsForUser() {
        // The user is reloaded by the name held in the request's UserContext, with "groups"
        // requested, so the facade receives a user whose groups are loaded.
        User user = userService.getUser(UserContext.current().getUser().getUserName(), new String[]{"groups"});
        return calendarFacade.getCalendars(user).stream()
                .map(calendarMapper::toCalendarDto)
                .toList();
    }

    @GetMapping("resource/{resourceId}/events")
    public List<EventDto> getEventsForResourceByInterval(@PathVariable Long resourceId,
                                                         @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime fromDateTime,
                                                         @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime toDateTime) {
        User user = userService.getUser(UserContext.current().getUser().getUserName(), new String[]{"groups"});
        // Period's first argument is fixed to false, whereas the occupancy check in
        // CalendarResourceController passes the client's allDay flag in that position.
        return calendarFacade.getEventsForResourceByPeriod(resourceId, user, new Period(false, fromDateTime, toDateTime)).stream()
                .map(event -> calendarMapper.toEventDto(event, user))
                .toList();
    }

    @GetMapping("holidays")
    public Set<String> getHolidaysForYear(@RequestParam int year) {
        // Each holiday is rendered with ISO_DATE. Collecting into a Set drops duplicate strings,
        // and the order of the resulting JSON array is not defined.
        return holidaysCache.getHolidaysForYear(year).stream()
                .map(holiday -> holiday.format(DateTimeFormatter.ISO_DATE))
                .collect(Collectors.toSet());
    }
}
