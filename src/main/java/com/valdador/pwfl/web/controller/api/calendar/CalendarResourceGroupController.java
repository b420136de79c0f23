/*
 * Exposes admin REST endpoints to list, read, create, update and delete calendar resource groups,
 * plus one endpoint that lists the groups visible to the calling user. Each write endpoint follows
 * the same order. It builds audit parameters from the input, checks full administration rights and
 * calls the service. It then stores a success or failure audit object in the request attribute
 * "audit" and rethrows any exception. The two private helpers turn a group into audit parameters,
 * either as plain values or as old/new pairs.
 */
package com.valdador.pwfl.web.controller.api.calendar;

import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.builder.AuditParamsBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroup;
import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroupService;
import com.valdador.pwfl.web.security.AuthorizationHelper;
import com.valdador.pwfl.web.support.ajax.RestResult;

import io.swagger.annotations.Api;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("calendar/resource/group")
@Api(hidden = true)
@Slf4j
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class CalendarResourceGroupController {

    private final CalendarResourceGroupService calendarResourceGroupService;
    /**
     * Supplies the full-administration check used by every endpoint except the per-user listing.
     */
    private final AuthorizationHelper authorizationHelper;

    @GetMapping
    public List<CalendarResourceGroup> getCalendarResourceGroups() {
        // The empty callback means a rejected read stores no audit object, unlike the write
        // endpoints.
        authorizationHelper.assertFullAdministrationRights(() -> {});
        return calendarResourceGroupService.getCalendarResourceGroups();
    }

    @GetMapping("/{id}")
    public CalendarResourceGroup getCalendarResourceGroup(@PathVariable Long id) {
        authorizationHelper.assertFullAdministrationRights(() -> {});
        return calendarResourceGroupService.getCalendarResourceGroup(id);
    }

    @GetMapping("/user")
    public List<CalendarResourceGroup> getCalendarResourceGroupsSeenByUser() {
        // No administration check here: any user in the current context gets the groups the
        // service returns for their user name.
        String username = UserContext.current().getUser().getUserName();
        return calendarResourceGroupService.getCalendarResourceGroupsSeenByUser(username);
    }

    @PostMapping
    @ResponseStatus(HttpStatus.CREATED)
    public CalendarResourceGroup createCalendarResourceGroup(@RequestBody CalendarResourceGroup calendarResourceGroup,
                                                             HttpServletRequest request) {
        // Parameters are taken from the request body first, so a failure audit, including one
        // stored by the rights check, still shows what was attempted.
        AuditParamsBuilder auditParamsBuilder = new AuditParamsBuilder()
                .params(paramsFromCalendarResourceGroup(calendarResourceGroup));
        AuditBuilder auditBuilder = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_CREATE_CALENDAR_RESOURCE_GROUP)
                .params(auditParamsBuilder.build());
        // The callback stores a failure audit on the request; it uses the builder already typed
        // and filled above, so the check has to come after those two statements.
        authorizationHelper.assertFullAdministrationRights(() -> request.setAttribute("audit", auditBuilder.buildFailure()));

        try {
            CalendarResourceGroup createdCalendarResourceGroup = calendarResourceGroupService.createCalendarResourceGroup(calendarResourceGroup);

            // After creation the id assigned by the service is added and the fields are read again
            // from the returned group, so the success audit shows what was stored rather than what
            // was sent.
            auditParamsBuilder
                    .param("id", createdCalendarResourceGroup.getId())
                    .params(paramsFromCalendarResourceGroup(createdCalendarResourceGroup));
            auditBuilder.params(auditParamsBuilder.build());
            request.setAttribute("audit", auditBuilder.buildSuccess());
            return createdCalendarResourceGroup;
        } catch (Exception e) {
            request.setAttribute("audit", auditBuilder.params(auditParamsBuilder.build()).buildFailure());
            // Rethrowing a plain Exception compiles because the try block throws no checked
            // exceptions; the caller still gets the original error once the failure audit is set.
            throw e;
        }
    }

    @PatchMapping("/{id}")
    public CalendarResourceGroup updateCalendarResourceGroup(@PathVariable Long id, @RequestBody CalendarResourceGroup calendarResourceGroup,
                                                             HttpServletRequest request) {
        AuditParamsBuilder auditParamsBuilder = new AuditParamsBuilder()
                .param("id", id)
                .params(paramsFromCalendarResourceGroup(calendarResourceGroup));
        AuditBuilder auditBuilder = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_UPDATE_CALENDAR_RESOURCE_GROUP)
                .params(auditParamsBuilder.build());
        authorizationHelper.assertFullAdministrationRights(() -> request.setAttribute("audit", auditBuilder.buildFailure()));

        try {
            // The current state is read before updating so the audit can hold each field as an
            // old/new pair; if this read throws, the failure audit holds only the id and the
            // requested values.
            CalendarResourceGroup oldCalendarResourceGroup = calendarResourceGroupService.getCalendarResourceGroup(id);
            CalendarResourceGroup updatedCalendarResourceGroup = calendarResourceGroupService.updateCalendarResourceGroup(id, calendarResourceGroup);

            auditParamsBuilder.params(paramsFromCalendarResourceGroup(oldCalendarResourceGroup, updatedCalendarResourceGroup));
            request.setAttribute("audit", auditBuilder.params(auditParamsBuilder.build()).buildSuccess());
            return updatedCalendarResourceGroup;
        } catch (Exception e) {
            request.setAttribute("audit", auditBuilder.params(auditParamsBuilder.build()).buildFailure());
            throw e;
        }
    }

    @DeleteMapping("/{id}")
    public RestResult deleteCalendarResourceGroup(@PathVariable Long id, HttpServletRequest request) {
        // Deletion is audited by id alone, since the group is not loaded first.
        AuditBuilder auditBuilder = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_DELETE_CALENDAR_RESOURCE_GROUP)
                .params(new AuditParamsBuilder().param("id", id).build());
        authorizationHelper.assertFullAdministrationRights(() -> request.setAttribute("audit", auditBuilder.buildFailure()));

        try {
            calendarResourceGroupService.deleteCalendarResourceGroup(id);
            // Each setAttribute under "audit" replaces the value set before it on this request, so
            // the last one set is the one left on the request.
            request.setAttribute("audit", auditBuilder.buildSuccess());
            return new RestResult(true);
        } catch (Exception e) {
            request.setAttribute("audit", auditBuilder.buildFailure());
            throw e;
        }
    }

    /**
     * Flat snapshot of the three audited fields, used for the create body, the created group and
     * the requested update values.
     */
    private Map<String, Object> paramsFromCalendarResourceGroup(CalendarResourceGroup calendarResourceGroup) {
        return new AuditParamsBuilder()
                .param("name", calendarResourceGroup.getName())
                .param("description", calendarResourceGroup.getDescription())
                .param("parentResourceGroupId", calendarResourceGroup.getParentResourceGroupId())
                .build();
    }

    /**
     * Pairs each field's value before and after the update, e.g. name "Rooms" and "Meeting rooms",
     * so the audit shows what changed.
     */
    private Map<String, Object> paramsFromCalendarResourceGroup(CalendarResourceGroup oldCalendarResourceGroup,
                                                                CalendarResourceGroup newCalendarResourceGroup) {
        return new AuditParamsBuilder()
                .param("name", oldCalendarResourceGroup.getName(), newCalendarResourceGroup.getName())
                .param("description", oldCalendarResourceGroup.getDescription(), newCalendarResourceGroup.getDescription())
                .param("parentResourceGroupId", oldCalendarResourceGroup.getParentResourceGroupId(), newCalendarResourceGroup.getParentResourceGroupId())
                .build();
    }

}
