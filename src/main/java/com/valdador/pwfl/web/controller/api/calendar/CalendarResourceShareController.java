/*
 * Exposes admin REST endpoints for shares that grant a user or a group access to either a single
 * calendar resource or a resource group. Create and delete choose the audit type by whether the
 * share points at a resource or at a group, then build audit parameters and check full
 * administration rights. They then call the service and leave a success or failure audit in the
 * request attribute "audit". The two listing endpoints load all shares for one resource or one
 * group and sort them in memory with a comparator built from the query parameters. They then cut
 * out one page.
 */
package com.valdador.pwfl.web.controller.api.calendar;

import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.builder.AuditParamsBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.calendar.resource.share.CalendarResourceShare;
import com.valdador.pwfl.calendar.resource.share.CalendarResourceShareService;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.util.DtoComparator;
import com.valdador.pwfl.util.Paginator;
import com.valdador.pwfl.web.security.AuthorizationHelper;
import com.valdador.pwfl.web.support.ajax.RestResult;

import io.swagger.annotations.Api;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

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
@RequestMapping("calendar/resource/share")
@Api(hidden = true)
@Slf4j
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class CalendarResourceShareController {

    private final CalendarResourceShareService calendarResourceShareService;
    /**
     * Supplies the full-administration check that every endpoint here runs before touching the
     * service.
     */
    private final AuthorizationHelper authorizationHelper;

    @GetMapping
    public List<CalendarResourceShare> getCalendarResourceShares() {
        // Read endpoints pass an empty callback, so a refused read stores no audit object.
        authorizationHelper.assertFullAdministrationRights(() -> {});
        return calendarResourceShareService.getCalendarResourceShares();
    }

    @GetMapping("/{id}")
    public CalendarResourceShare getCalendarResourceShare(@PathVariable Long id) {
        authorizationHelper.assertFullAdministrationRights(() -> {});
        return calendarResourceShareService.getCalendarResourceShare(id);
    }

    @PostMapping
    @ResponseStatus(HttpStatus.CREATED)
    public CalendarResourceShare createCalendarResourceShare(@RequestBody CalendarResourceShare calendarResourceShare,
                                                             HttpServletRequest request) {
        // Body values are captured before the rights check, so a refused or failed create is still
        // audited with what was requested.
        AuditParamsBuilder auditParamsBuilder = new AuditParamsBuilder()
                .params(paramsFromCalendarResourceShare(calendarResourceShare));
        // A share with a resource id is audited as a resource share; any other, including one with
        // only a resource group id or with neither id, is audited as a group share.
        AuditBuilder auditBuilder = AuditBuilder.getInstance()
                .type(calendarResourceShare.getResourceId() != null ? AuditTypes.AUDIT_CREATE_CALENDAR_RESOURCE_SHARE : AuditTypes.AUDIT_CREATE_CALENDAR_RESOURCE_GROUP_SHARE)
                .params(auditParamsBuilder.build());
        authorizationHelper.assertFullAdministrationRights(() -> request.setAttribute("audit", auditBuilder.buildFailure()));

        try {
            CalendarResourceShare createdCalendarResourceShare = calendarResourceShareService.createCalendarResourceShare(calendarResourceShare);

            // The id assigned by the service and the fields as returned are added after creation,
            // so the success audit reflects the stored share.
            auditParamsBuilder
                    .param("id", createdCalendarResourceShare.getId())
                    .params(paramsFromCalendarResourceShare(createdCalendarResourceShare));
            auditBuilder.params(auditParamsBuilder.build());
            request.setAttribute("audit", auditBuilder.buildSuccess());
            return createdCalendarResourceShare;
        } catch (Exception e) {
            request.setAttribute("audit", auditBuilder.params(auditParamsBuilder.build()).buildFailure());
            // Precise rethrow: the try block throws no checked exceptions, so rethrowing the
            // caught Exception needs no throws clause and the caller sees the original error.
            throw e;
        }
    }

    @DeleteMapping("/{id}")
    public RestResult deleteCalendarResourceShare(@PathVariable Long id, @RequestParam CalendarResourceShareType shareType,
                                                  HttpServletRequest request) {
        // The first audit type comes from the shareType query parameter, e.g. shareType=GROUP
        // gives the group-share delete type; it remains only when the share cannot be loaded.
        AuditBuilder auditBuilder = AuditBuilder.getInstance()
                .type(shareType == CalendarResourceShareType.RESOURCE ? AuditTypes.AUDIT_DELETE_CALENDAR_RESOURCE_SHARE : AuditTypes.AUDIT_DELETE_CALENDAR_RESOURCE_GROUP_SHARE)
                .params(new AuditParamsBuilder().param("id", id).build());
        authorizationHelper.assertFullAdministrationRights(() -> request.setAttribute("audit", auditBuilder.buildFailure()));

        try {
            // Loaded only to decide the audit type; an exception from this lookup skips the delete
            // and leaves a failure audit typed from the query parameter.
            CalendarResourceShare calendarResourceShare = calendarResourceShareService.getCalendarResourceShare(id);
            // Once the share is loaded, its own resource id decides the type and overrides the
            // query parameter: shareType=GROUP on a share with resource id 5 is audited as a
            // resource-share delete.
            auditBuilder.type(calendarResourceShare.getResourceId() != null ? AuditTypes.AUDIT_DELETE_CALENDAR_RESOURCE_SHARE : AuditTypes.AUDIT_DELETE_CALENDAR_RESOURCE_GROUP_SHARE);
            calendarResourceShareService.deleteCalendarResourceShare(id);
            request.setAttribute("audit", auditBuilder.buildSuccess());
            return new RestResult(true);
        } catch (Exception e) {
            request.setAttribute("audit", auditBuilder.buildFailure());
            throw e;
        }
    }

    @GetMapping("/resource/{resourceId}")
    private CountedResult<CalendarResourceShare> getCalendarResourceSharesForResource(@PathVariable Long resourceId,
                                                                                      @RequestParam(required = false) Integer start,
                                                                                      @RequestParam(required = false) Integer limit,
                                                                                      @RequestParam(required = false, defaultValue = "id") String sortBy,
                                                                                      @RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection) {
        authorizationHelper.assertFullAdministrationRights(() -> {});
        // All shares of the resource are fetched and sorted before paging, so the sort covers the
        // whole set and the paginator gets the full sorted list.
        List<CalendarResourceShare> shares = calendarResourceShareService.getSharesForResource(resourceId)
                .stream()
                .sorted(getSharesComparator(sortBy, sortDirection))
                .toList();
        // start and limit are optional and passed on as they come, possibly null; how missing
        // values are treated is up to the paginator.
        return Paginator.forAll(shares).viewPageByOffset(start, limit);
    }

    @GetMapping("/group/{resourceGroupId}")
    private CountedResult<CalendarResourceShare> getCalendarResourceSharesForResourceGroup(@PathVariable Long resourceGroupId,
                                                                                           @RequestParam(required = false) Integer start,
                                                                                           @RequestParam(required = false) Integer limit,
                                                                                           @RequestParam(required = false, defaultValue = "id") String sortBy,
                                                                                           @RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection) {
        authorizationHelper.assertFullAdministrationRights(() -> {});
        // Same flow as the resource listing: fetch every share of the group, sort the full list,
        // then take one page by offset.
        List<CalendarResourceShare> shares = calendarResourceShareService.getSharesForResourceGroup(resourceGroupId)
                .stream()
                .sorted(getSharesComparator(sortBy, sortDirection))
                .toList();
        return Paginator.forAll(shares).viewPageByOffset(start, limit);
    }

    /**
     * Sorts by the property named in sortBy (default "id", ascending) with case ignored. It adds
     * two derived keys. userOrGroup uses the username, or the group when the username is null, so
     * user and group shares sort together by name. isGroup compares whether a group is set.
     */
    private Comparator<CalendarResourceShare> getSharesComparator(String sortBy, SortDirection sortDirection) {
        return DtoComparator.of(CalendarResourceShare.class, sortBy, sortDirection)
                .withSupport("userOrGroup", share -> share.getUsername() != null ? share.getUsername() : share.getGroup())
                .withSupport("isGroup", share -> share.getGroup() != null)
                .withIgnoreCase(true);
    }

    /**
     * Adds only the fields that are set, so a user share on a resource yields just username and
     * resourceId and the map carries no null entries.
     */
    private Map<String, Object> paramsFromCalendarResourceShare(CalendarResourceShare calendarResourceShare) {
        AuditParamsBuilder auditParamsBuilder = new AuditParamsBuilder();
        if (calendarResourceShare.getUsername() != null) {
            auditParamsBuilder.param("username", calendarResourceShare.getUsername());
        }
        if (calendarResourceShare.getGroup() != null) {
            auditParamsBuilder.param("group", calendarResourceShare.getGroup());
        }
        if (calendarResourceShare.getResourceId() != null) {
            auditParamsBuilder.param("resourceId", calendarResourceShare.getResourceId());
        }
        if (calendarResourceShare.getResourceGroupId() != null) {
            auditParamsBuilder.param("resourceGroupId", calendarResourceShare.getResourceGroupId());
        }
        return auditParamsBuilder.build();
    }

    /**
     * Values accepted by the delete endpoint's shareType query parameter; Spring converts the text
     * to the constant by name, so only RESOURCE or GROUP bind.
     */
    private enum CalendarResourceShareType {
        RESOURCE, GROUP
    }

}
