/*
 * Manages calendar resources over REST: it lists, reads, creates, updates and deletes them, builds
 * resource trees, and checks whether resources are occupied in a time window. Create, update and
 * delete require full administration rights through AuthorizationHelper. Each of them stores an
 * audit entry in the request attribute "audit", marked as success or failure, and rethrows any
 * error. Reading a single resource is allowed to admins and to users the service grants view
 * access. The occupancy check turns an optional exclusion DTO into a domain object with UTC times,
 * then asks the availability service once per requested id.
 */
package com.valdador.pwfl.web.controller.api.calendar;

import com.talrarex.util.Authorization;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.builder.AuditParamsBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.calendar.Period;
import com.valdador.pwfl.calendar.event.Event;
import com.valdador.pwfl.calendar.resource.CalendarResource;
import com.valdador.pwfl.calendar.resource.CalendarResourceAvailabilityService;
import com.valdador.pwfl.calendar.resource.CalendarResourceCheckEventExclusion;
import com.valdador.pwfl.calendar.resource.CalendarResourceService;
import com.valdador.pwfl.calendar.resource.exception.CalendarResourcePermissionException;
import com.valdador.pwfl.calendar.resource.tree.CalendarResourceTreeNode;
import com.valdador.pwfl.web.dto.calendar.CalendarResourceCheckEventExclusionDto;
import com.valdador.pwfl.web.dto.calendar.CalendarResourceOccupiedStatusDto;
import com.valdador.pwfl.web.security.AuthorizationHelper;
import com.valdador.pwfl.web.support.ajax.RestResult;
import com.valdador.pwfl.web.support.calendar.CalendarMapper;

import io.swagger.annotations.Api;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.dmfs.rfc5545.recur.InvalidRecurrenceRuleException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Api(hidden = true)
@RequestMapping("calendar/resource")
@AllArgsConstructor(onConstructor = @__(@Autowired))
@Slf4j
public class CalendarResourceController {

    private final CalendarResourceService calendarResourceService;
    private final CalendarResourceAvailabilityService calendarResourceAvailabilityService;
    private final AuthorizationHelper authorizationHelper;
    private final CalendarMapper calendarMapper;
    private final UserService userService;

    @GetMapping
    public List<CalendarResource> getCalendarResources() {
        // The callback here is empty, whereas the write handlers use it to store a failure audit,
        // so this listing records no audit.
        authorizationHelper.assertFullAdministrationRights(() -> {});
        return calendarResourceService.getCalendarResources();
    }

    @GetMapping("/{id}")
    public CalendarResource getCalendarResource(@PathVariable Long id) {
        // The user is loaded with its groups and then passed to the access check below.
        User user = userService.getUser(UserContext.current().getUser().getUserName(), new String[]{"groups"});
        // The admin check comes first and short-circuits, so admins skip the per-resource access
        // lookup. Every other user needs view access, or gets CalendarResourcePermissionException
        // before the resource is fetched.
        if (!Authorization.checkIsUserAdmin(user.getUserName()) && !calendarResourceService.hasAccessToViewResource(user, id)) {
            throw new CalendarResourcePermissionException();
        }
        return calendarResourceService.getCalendarResource(id);
    }

    @PostMapping
    @ResponseStatus(HttpStatus.CREATED)
    public CalendarResource createCalendarResource(@RequestBody CalendarResource calendarResource, HttpServletRequest request) {
        // The audit parameters start from the fields of the request body, so a failure before
        // creation is still audited with what the client sent.
        AuditParamsBuilder auditParamsBuilder = new AuditParamsBuilder()
                .params(paramsFromCalendarResource(calendarResource));
        AuditBuilder auditBuilder = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_CREATE_CALENDAR_RESOURCE)
                .params(auditParamsBuilder.build());

        // The builders exist before the rights check so that its callback can store a failed
        // audit. Because this call sits outside the try, the catch below does not handle anything
        // it throws.
        authorizationHelper.assertFullAdministrationRights(() ->
                request.setAttribute("audit", auditBuilder.buildFailure()));

        try {
            CalendarResource createdCalendarResource = calendarResourceService.createCalendarResource(calendarResource);
            // After creation, the generated id and the fields read back from the saved resource
            // are added to the same params builder.
            auditParamsBuilder.param("id", createdCalendarResource.getId())
                    .params(paramsFromCalendarResource(createdCalendarResource));
            // The params map given to auditBuilder earlier was built before the id existed, so it
            // is rebuilt and set again before the success entry is produced.
            auditBuilder.params(auditParamsBuilder.build());
            request.setAttribute("audit", auditBuilder.buildSuccess());
            return createdCalendarResource;
        } catch (Exception e) {
            request.setAttribute("audit", auditBuilder.params(auditParamsBuilder.build()).buildFailure());
            throw e;
        }
    }

    @PatchMapping("/{id}")
    public CalendarResource updateCalendarResource(@PathVariable Long id, @RequestBody CalendarResource calendarResource, HttpServletRequest request) {
        // The path id is audited along with the requested field values.
        AuditParamsBuilder auditParamsBuilder = new AuditParamsBuilder()
                .param("id", id)
                .params(paramsFromCalendarResource(calendarResource));
        AuditBuilder auditBuilder = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_UPDATE_CALENDAR_RESOURCE)
                .params(auditParamsBuilder.build());

        authorizationHelper.assertFullAdministrationRights(() ->
                request.setAttribute("audit", auditBuilder.buildFailure()));

        try {
            // The stored resource is read before the update so the audit can pair old values with
            // new ones; after the update, the stored values are the new ones.
            CalendarResource oldCalendarResource = calendarResourceService.getCalendarResource(id);
            CalendarResource updatedCalendarResource = calendarResourceService.updateCalendarResource(id, calendarResource);
            // The two-argument overload records each of the four fields as an old/new pair.
            auditParamsBuilder.params(paramsFromCalendarResource(oldCalendarResource, updatedCalendarResource));
            request.setAttribute("audit", auditBuilder.params(auditParamsBuilder.build()).buildSuccess());
            return updatedCalendarResource;
        } catch (Exception e) {
            request.setAttribute("audit", auditBuilder.params(auditParamsBuilder.build()).buildFailure());
            throw e;
        }
    }

    @DeleteMapping("/{id}")
    public RestResult deleteCalendarResource(@PathVariable Long id, HttpServletRequest request) {
        // Deletion audits only the id; no resource is loaded for it.
        AuditBuilder auditBuilder = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_DELETE_CALENDAR_RESOURCE)
                .params(new AuditParamsBuilder().param("id", id).build());

        authorizationHelper.assertFullAdministrationRights(() ->
                request.setAttribute("audit", auditBuilder.buildFailure()));

        try {
            calendarResourceService.deleteCalendarResource(id);
            request.setAttribute("audit", auditBuilder.buildSuccess());
            // The success body is RestResult(true); failures reach the client as exceptions, not
            // as a false result.
            return new RestResult(true);
        } catch (Exception e) {
            request.setAttribute("audit", auditBuilder.buildFailure());
            throw e;
        }
    }

    @GetMapping("/tree")
    public List<CalendarResourceTreeNode> getCalendarResourceTree() {
        // The whole tree comes from the service with no user passed; the per-user variant follows.
        return calendarResourceService.getCalendarResourceTree();
    }

    @GetMapping("/user/tree")
    public List<CalendarResourceTreeNode> getCalendarResourceTreeForUser(@RequestParam(required = false) List<Long> allowedInactiveResources) {
        // Only the user name is passed, with null as the second argument. allowedInactiveResources
        // is null when the query parameter is absent.
        String username = UserContext.current().getUser().getUserName();
        return calendarResourceService.getCalendarResourceTreeForUser(username, null, allowedInactiveResources);
    }

    @PostMapping("/occupied")
    public List<CalendarResourceOccupiedStatusDto> checkResourcesOccupiedStatus(@RequestParam List<Long> resourcesIds,
                                                                                @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime fromDateTime,
                                                                                @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime toDateTime,
                                                                                @RequestParam boolean allDay,
                                                                                @RequestBody(required = false) CalendarResourceCheckEventExclusionDto eventExclusionDto) throws InvalidRecurrenceRuleException {
        // The exclusion is built once and shared by every resource check; with no request body it
        // is null.
        CalendarResourceCheckEventExclusion eventExclusion = toCalendarResourceCheckEventExclusion(eventExclusionDto);
        // Unlike the event query in CalendarController, the all-day flag here comes from the
        // client.
        Period period = new Period(allDay, fromDateTime, toDateTime);
        // One status is returned per id, in request order, and each comes from its own service
        // call, so duplicate ids produce duplicate entries.
        return resourcesIds.stream()
                .map(resourceId -> CalendarResourceOccupiedStatusDto.builder()
                        .resourceId(resourceId)
                        .occupied(calendarResourceAvailabilityService.isResourceOccupiedDuringInterval(resourceId, period, eventExclusion))
                        .build()
                ).toList();
    }

    /**
     * Builds the domain exclusion from the DTO: it maps the embedded event, copies allDay, and
     * converts the optional start and end strings to UTC LocalDateTime values. A null DTO gives
     * null. Each string must carry an offset to match ISO_OFFSET_DATE_TIME, otherwise parsing
     * throws DateTimeParseException, which propagates to the caller.
     */
    private CalendarResourceCheckEventExclusion toCalendarResourceCheckEventExclusion(CalendarResourceCheckEventExclusionDto eventExclusionDto) throws InvalidRecurrenceRuleException {
        if (eventExclusionDto == null) {
            return null;
        }
        Event event = calendarMapper.toEvent(eventExclusionDto.getEventDto());

        CalendarResourceCheckEventExclusion eventExclusion = new CalendarResourceCheckEventExclusion(event);
        eventExclusion.setAllDay(eventExclusionDto.isAllDay());

        if (eventExclusionDto.getStartDateTimeUTC() != null) {
            // withOffsetSameInstant(UTC) shifts the time before toLocalDateTime drops the offset,
            // so 10:00 at +02:00 is stored as 08:00; a null string leaves the field unset.
            eventExclusion.setStartDateTimeUTC(OffsetDateTime.parse(eventExclusionDto.getStartDateTimeUTC(), DateTimeFormatter.ISO_OFFSET_DATE_TIME)
                    .withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime());
        }
        if (eventExclusionDto.getEndDateTimeUTC() != null) {
            eventExclusion.setEndDateTimeUTC(OffsetDateTime.parse(eventExclusionDto.getEndDateTimeUTC(), DateTimeFormatter.ISO_OFFSET_DATE_TIME)
                    .withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime());
        }
        return eventExclusion;
    }

    /**
     * Builds the single-snapshot audit params, the four fields keyed by name. It is used for the
     * request body and for the created resource.
     */
    private Map<String, Object> paramsFromCalendarResource(CalendarResource calendarResource) {
        return new AuditParamsBuilder()
                .param("name", calendarResource.getName())
                .param("description", calendarResource.getDescription())
                .param("resourceGroupId", calendarResource.getResourceGroupId())
                .param("allowOverlappingEvents", calendarResource.getAllowOverlappingEvents())
                .build();
    }

    /**
     * Pairs the old and new value of each field for update audits; both resources are
     * dereferenced, so neither may be null.
     */
    private Map<String, Object> paramsFromCalendarResource(CalendarResource oldCalendarResource, CalendarResource newCalendarResource) {
        return new AuditParamsBuilder()
                .param("name", oldCalendarResource.getName(), newCalendarResource.getName())
                .param("description", oldCalendarResource.getDescription(), newCalendarResource.getDescription())
                .param("resourceGroupId", oldCalendarResource.getResourceGroupId(), newCalendarResource.getResourceGroupId())
                .param("allowOverlappingEvents", oldCalendarResource.getAllowOverlappingEvents(), newCalendarResource.getAllowOverlappingEvents())
                .build();
    }

}
