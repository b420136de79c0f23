/*
 * Exposes REST endpoints, nested under one process calendar id in the path, to list, add and
 * delete that calendar's shares. Unlike the resource controllers, it runs no administration check
 * of its own. Instead, add and delete load the current user through UserService and pass that user
 * to the share and calendar services. Listing maps shares to DTOs and pages them; add and delete
 * build audit parameters inside the try block and store a success or failure audit in the request
 * attribute "audit".
 */
package com.valdador.pwfl.web.controller.api.calendar;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.builder.AuditParamsBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.calendar.ProcessCalendar;
import com.valdador.pwfl.calendar.process.ProcessCalendarShare;
import com.valdador.pwfl.calendar.process.api.ProcessCalendarService;
import com.valdador.pwfl.calendar.process.api.ProcessCalendarShareService;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.util.Paginator;
import com.valdador.pwfl.web.dto.calendar.ProcessCalendarShareDto;
import com.valdador.pwfl.web.support.ajax.RestResult;
import com.valdador.pwfl.web.support.calendar.CalendarMapper;

import io.swagger.annotations.Api;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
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
@RequestMapping("calendar/process/{calendarId}/share")
@Api(hidden = true)
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class ProcessCalendarShareController {

    private final ProcessCalendarShareService processCalendarShareService;
    private final CalendarMapper calendarMapper;
    private final UserService userService;
    /**
     * Used here only to load the calendar so its name can go into audit entries.
     */
    private final ProcessCalendarService processCalendarService;

    @GetMapping
    public CountedResult<ProcessCalendarShareDto> getProcessCalendarShares(@PathVariable long calendarId,
                                                                           @RequestParam(required = false) Integer start,
                                                                           @RequestParam(required = false) Integer limit) {
        // Shares are converted to DTOs before paging and the paginator gets the whole list; no
        // sorting is applied, so the order is whatever the service returns.
        List<ProcessCalendarShareDto> processCalendarShares = processCalendarShareService.getProcessCalendarSharesForCalendar(calendarId)
                .stream()
                .map(calendarMapper::toProcessCalendarShareDto)
                .toList();
        return Paginator.forAll(processCalendarShares).viewPageByOffset(start, limit);
    }

    @PostMapping
    @ResponseStatus(HttpStatus.CREATED)
    public long addProcessCalendarShare(@PathVariable long calendarId, @RequestBody ProcessCalendarShareDto processCalendarShareDto,
                                        HttpServletRequest request) {
        // Starts empty, and no rights check runs before the try block, so a failure before the
        // parameters are added is audited with the type alone.
        AuditParamsBuilder auditParamsBuilder = new AuditParamsBuilder();
        AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_ADD_PROCESS_CALENDAR_SHARE);

        try {
            // The user entity is loaded by the context's user name so the services receive a full
            // User object.
            User user = userService.getUser(UserContext.current().getUser().getUserName());
            ProcessCalendarShare processCalendarShare = calendarMapper.toProcessCalendarShare(processCalendarShareDto);
            // The calendar id always comes from the path, replacing any id in the body, and must
            // be set before the audit helper runs because the helper loads the calendar by it.
            processCalendarShare.setCalendarId(calendarId);

            // Parameters are collected before the add, so a failure inside the add is still
            // audited with the share's details.
            auditParamsBuilder.params(paramsFromProcessCalendarShare(processCalendarShare, user));
            long shareId = processCalendarShareService.addProcessCalendarShare(processCalendarShare, user);
            request.setAttribute("audit", auditBuilder.params(auditParamsBuilder.build()).buildSuccess());
            // The new share id is the response body, sent with status 201.
            return shareId;
        } catch (Exception e) {
            request.setAttribute("audit", auditBuilder.params(auditParamsBuilder.build()).buildFailure());
            throw e;
        }
    }

    @DeleteMapping("{shareId}")
    public RestResult deleteProcessCalendarShare(@PathVariable long calendarId, @PathVariable long shareId,
                                                 HttpServletRequest request) {
        // Both ids come from the path, so even an early failure is audited with them.
        AuditParamsBuilder auditParamsBuilder = new AuditParamsBuilder()
                .param("id", shareId)
                .param("calendarId", calendarId);
        AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_DELETE_PROCESS_CALENDAR_SHARE);

        try {
            User user = userService.getUser(UserContext.current().getUser().getUserName());
            // The calendar is loaded with the current user only to put its name in the audit; a
            // failed lookup or cast throws before the delete runs.
            ProcessCalendar processCalendar = (ProcessCalendar) processCalendarService.getCalendar(calendarId, user);
            auditParamsBuilder.param("calendarName", processCalendar.getName());

            processCalendarShareService.deleteProcessCalendarShare(shareId, user);
            request.setAttribute("audit", auditBuilder.params(auditParamsBuilder.build()).buildSuccess());
            return new RestResult(true);
        } catch (Exception e) {
            request.setAttribute("audit", auditBuilder.params(auditParamsBuilder.build()).buildFailure());
            throw e;
        }
    }

    /**
     * Loads the calendar with the given user to record its name next to its id; userName and
     * groupName are added without null checks, unlike the resource-share helper.
     */
    private Map<String, Object> paramsFromProcessCalendarShare(ProcessCalendarShare processCalendarShare, User user) {
        ProcessCalendar processCalendar = (ProcessCalendar) processCalendarService.getCalendar(processCalendarShare.getCalendarId(), user);
        AuditParamsBuilder auditParamsBuilder = new AuditParamsBuilder()
                .param("calendarId", processCalendarShare.getCalendarId())
                .param("calendarName", processCalendar.getName())
                .param("userName", processCalendarShare.getUserName())
                .param("groupName", processCalendarShare.getGroupName());
        return auditParamsBuilder.build();
    }

}
