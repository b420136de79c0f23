/*
 * Exposes REST endpoints under calendar/user/{calendarId}/share that list, add and remove shares
 * of a user calendar. Listing maps every share of the calendar to a DTO and pages the list in
 * memory. Adding and deleting resolve the current user from UserContext through UserService and
 * pass that user to the share and calendar services. Both also build an AuditBuilder of their own
 * type, gather parameters while they work, and store a success or failure audit under the request
 * attribute "audit" before returning or rethrowing.
 */
package com.valdador.pwfl.web.controller.api.calendar;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.builder.AuditParamsBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.calendar.UserCalendar;
import com.valdador.pwfl.calendar.user.UserCalendarShare;
import com.valdador.pwfl.calendar.user.api.UserCalendarService;
import com.valdador.pwfl.calendar.user.api.UserCalendarShareService;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.util.Paginator;
import com.valdador.pwfl.web.dto.calendar.UserCalendarShareDto;
import com.valdador.pwfl.web.support.ajax.RestResult;
import com.valdador.pwfl.web.support.calendar.CalendarMapper;

import io.swagger.annotations.Api;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import lombok.RequiredArgsConstructor;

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
@RequestMapping("calendar/user/{calendarId}/share")
@RequiredArgsConstructor
@Api(hidden = true)
public class UserCalendarShareController {
    private final UserCalendarShareService userCalendarShareService;
    private final CalendarMapper calendarMapper;
    private final UserService userService;
    private final UserCalendarService userCalendarService;

    /**
     * Paging happens after the full share list is loaded and mapped. start is the offset and limit
     * is the page size, and both query parameters are optional.
     */
    @GetMapping
    public CountedResult<UserCalendarShareDto> getUserCalendarShares(@PathVariable long calendarId,
                                                                     @RequestParam(required = false) Integer start, @RequestParam(required = false) Integer limit) {
        List<UserCalendarShareDto> userCalendarShares = userCalendarShareService.getUserCalendarSharesForCalendar(calendarId)
                .stream()
                .map(calendarMapper::toUserCalendarShareDto)
                .toList();
        return Paginator.forAll(userCalendarShares).viewPageByOffset(start, limit);
    }

    @PostMapping
    @ResponseStatus(HttpStatus.CREATED)
    public long addUserCalendarShare(@PathVariable long calendarId, @RequestBody UserCalendarShareDto userCalendarShareDto, HttpServletRequest request) {
        // The params builder is created before the try so the catch block can still report
        // whatever parameters were gathered before a failure. If the failure comes before the
        // params are added, the failure audit carries none.
        AuditParamsBuilder auditParamsBuilder = new AuditParamsBuilder();
        AuditBuilder auditBuilder = AuditBuilder
                .getInstance()
                .type(AuditTypes.AUDIT_ADD_USER_CALENDAR_SHARE);
        try {
            User user = userService.getUser(UserContext.current().getUser().getUserName());
            UserCalendarShare userCalendarShare = calendarMapper.toUserCalendarShare(userCalendarShareDto);
            // The calendar id from the path overwrites whatever the mapped share held. That path
            // id is the one used for both the audit lookup and the save.
            userCalendarShare.setCalendarId(calendarId);

            // Audit params are built before the share is saved, and building them looks up the
            // calendar for its name. A failed lookup therefore ends the request before any share
            // is added.
            auditParamsBuilder.params(paramsFromUserCalendarShare(userCalendarShare, user));
            long shareId = userCalendarShareService.addUserCalendarShare(userCalendarShare, user);
            request.setAttribute("audit", auditBuilder.params(auditParamsBuilder.build()).buildSuccess());
            return shareId;
        } catch (Exception e) {
            request.setAttribute("audit", auditBuilder.params(auditParamsBuilder.build()).buildFailure());
            // Rethrowing a caught Exception compiles without a throws clause because the try block
            // throws only unchecked exceptions. The error still reaches Spring after the failure
            // audit is stored.
            throw e;
        }
    }

    @DeleteMapping("{shareId}")
    public RestResult deleteUserCalendarShare(@PathVariable long calendarId, @PathVariable long shareId, HttpServletRequest request) {
        // The share id and calendarId are known from the path, so they are added up front and
        // appear even in a failure audit.
        AuditParamsBuilder auditParamsBuilder = new AuditParamsBuilder()
                .param("id", shareId)
                .param("calendarId", calendarId);
        AuditBuilder auditBuilder = AuditBuilder
                .getInstance()
                .type(AuditTypes.AUDIT_DELETE_USER_CALENDAR_SHARE);
        try {
            User user = userService.getUser(UserContext.current().getUser().getUserName());
            // The calendar is read before deletion only to record its name in the audit. The
            // result is cast to UserCalendar.
            UserCalendar userCalendar = (UserCalendar) userCalendarService.getCalendar(calendarId, user);
            auditParamsBuilder.param("calendarName", userCalendar.getName());

            userCalendarShareService.deleteUserCalendarShare(shareId, user);
            request.setAttribute("audit", auditBuilder.params(auditParamsBuilder.build()).buildSuccess());
            return new RestResult(true);
        } catch (Exception e) {
            request.setAttribute("audit", auditBuilder.params(auditParamsBuilder.build()).buildFailure());
            throw e;
        }
    }

    /**
     * Builds the audit map for adding a share. It looks up the share's calendar with the acting
     * user to get the calendar name, then records the calendar id, the share's user name, its
     * group name and its permission level as the enum constant name.
     */
    private Map<String, Object> paramsFromUserCalendarShare(UserCalendarShare userCalendarShare, User user) {
        UserCalendar userCalendar = (UserCalendar) userCalendarService.getCalendar(userCalendarShare.getCalendarId(), user);

        AuditParamsBuilder auditParamsBuilder = new AuditParamsBuilder()
                .param("calendarId", userCalendarShare.getCalendarId())
                .param("calendarName", userCalendar.getName())
                .param("userName", userCalendarShare.getUserName())
                .param("groupName", userCalendarShare.getGroupName())
                .param("permissionLevel", userCalendarShare.getPermissionLevel().name());
        return auditParamsBuilder.build();
    }
}
