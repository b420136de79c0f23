/*
 * Converts calendar sets between web DTOs and domain objects. An upsert DTO becomes a new
 * CalendarSet owned by the calling user, with no share link. A domain set becomes a DTO in which
 * each calendar id is resolved to a full calendar by one of four calendar services, chosen by
 * calendar type, and then converted by CalendarMapper. A share becomes a DTO that carries either a
 * user id or a group id, depending on the type of its target.
 */
package com.valdador.pwfl.web.support.calendar;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.Calendar;
import com.valdador.pwfl.calendar.calendarSet.domain.CalendarId;
import com.valdador.pwfl.calendar.calendarSet.domain.CalendarSet;
import com.valdador.pwfl.calendar.calendarSet.domain.Calendars;
import com.valdador.pwfl.calendar.calendarSet.domain.Name;
import com.valdador.pwfl.calendar.calendarSet.domain.Owner;
import com.valdador.pwfl.calendar.calendarSet.domain.ShareLinkId;
import com.valdador.pwfl.calendar.calendarSet.domain.share.CalendarSetShare;
import com.valdador.pwfl.calendar.calendarSet.domain.share.Group;
import com.valdador.pwfl.calendar.external.api.ExternalCalendarService;
import com.valdador.pwfl.calendar.process.api.ProcessCalendarService;
import com.valdador.pwfl.calendar.user.api.UserCalendarService;
import com.valdador.pwfl.calendar.view.api.ViewCalendarService;
import com.valdador.pwfl.web.dto.calendar.CalendarDto;
import com.valdador.pwfl.web.dto.calendar.calendarSet.CalendarSetDto;
import com.valdador.pwfl.web.dto.calendar.calendarSet.CalendarSetShareDto;
import com.valdador.pwfl.web.dto.calendar.calendarSet.UpsertCalendarSetDto;

import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.RequestBody;

@Component
@Slf4j
@AllArgsConstructor(onConstructor_ = @Autowired)
public class CalendarSetMapper {

    private final UserCalendarService userCalendarService;
    private final ViewCalendarService viewCalendarService;
    private final ProcessCalendarService processCalendarService;
    private final ExternalCalendarService externalCalendarService;

    private final CalendarMapper calendarMapper;

    /**
     * The owner comes from the caller's user name, not from the DTO, and the share link starts
     * empty, so a set built here is never shared. Calendar ids keep the order of the DTO list and
     * are not deduplicated.
     */
    public CalendarSet toDomain(@RequestBody UpsertCalendarSetDto upsertCalendarSetDto, User user) {
        var name = new Name(upsertCalendarSetDto.name());
        var owner = new Owner(user.getUserName());
        final List<CalendarId> calendarIds = upsertCalendarSetDto.calendars()
                .stream()
                .map(calendarIdDto -> new CalendarId(calendarIdDto.id(), calendarIdDto.calendarType()))
                .toList();
        var calendars = new Calendars(calendarIds);

        return new CalendarSet(name, owner, calendars, Optional.empty());
    }

    public CalendarSetDto toDto(CalendarSet calendarSet, User user) {
        // An absent share link is sent as null in the DTO, not as an empty string.
        final String shareLinkId = calendarSet.shareLinkId()
                .map(ShareLinkId::shareLinkId)
                .orElse(null);

        // Each id costs one service lookup, and the requesting user is passed along. If any lookup
        // throws, the whole conversion fails.
        final List<CalendarDto> calendars = calendarSet.calendars().calendars()
                .stream()
                .map(calendarId -> getCalendar(calendarId, user))
                .map(calendarMapper::toCalendarDto)
                .toList();

        return new CalendarSetDto(
                calendarSet.id().id(),
                calendarSet.name().name(),
                calendarSet.owner().userId(),
                calendars,
                shareLinkId);
    }

    public CalendarSetShareDto toDto(CalendarSetShare calendarSetShare) {
        final var shareTarget = calendarSetShare.shareTarget();
        // The fully qualified name separates the share-domain User from the imported
        // administration User. A user target fills userId and leaves groupId null, a Group target
        // does the reverse, and any other target type leaves both null.
        final String userId = shareTarget instanceof com.valdador.pwfl.calendar.calendarSet.domain.share.User ?
                ((com.valdador.pwfl.calendar.calendarSet.domain.share.User) shareTarget).userId()
                : null;
        final String groupId = shareTarget instanceof Group ?
                ((Group) shareTarget).groupId()
                : null;

        return new CalendarSetShareDto(
                calendarSetShare.id().id(),
                userId,
                groupId
        );
    }

    /**
     * The call goes to the service that matches the calendar type. A type outside USER, VIEW,
     * PROCESS and EXTERNAL throws IllegalStateException, and the message names that type.
     */
    public Calendar getCalendar(CalendarId calendarId, User user) {
        return switch (calendarId.calendarType()) {
            case USER -> userCalendarService.getCalendar(calendarId.id(), user);
            case VIEW -> viewCalendarService.getCalendar(calendarId.id(), user);
            case PROCESS -> processCalendarService.getCalendar(calendarId.id(), user);
            case EXTERNAL -> externalCalendarService.getCalendar(calendarId.id(), user);
            default -> throw new IllegalStateException("Unexpected value: " + calendarId.calendarType());
        };
    }
}
