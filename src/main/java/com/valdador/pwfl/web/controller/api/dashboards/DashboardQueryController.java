/*
 * Serves a GET query that lists dashboards of type created, shared or all, with pagination and an
 * optional text query. By default the current user is the subject. A user or group parameter
 * switches the subject, but only after a full administration rights check. For type all, group and
 * user dashboards are combined with system dashboards and paged together by the mapper. Other
 * types map their non-null dashboards to DTOs before paging. A local exception handler turns
 * NotFullRightsException into a 401 response carrying a localized message.
 */
package com.valdador.pwfl.web.controller.api.dashboards;

import com.valdador.plugin.dashboard.SystemDashboardService;
import com.valdador.plugin.dashboard.web.support.dto.DashboardDto;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.exception.GroupNotFoundException;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
import com.valdador.pwfl.dashboard.internal.SystemDashboard;
import com.valdador.pwfl.dashboard.internal.UserDashboard;
import com.valdador.pwfl.dashboard.internal.support.DashboardMapper;
import com.valdador.pwfl.dashboard.persistence.DashboardFinder;
import com.valdador.pwfl.dashboard.persistence.Pagination;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.web.security.AuthorizationHelper;
import com.valdador.pwfl.web.security.exception.NotFullRightsException;
import com.valdador.pwfl.web.support.ajax.RestResult;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Slf4j
@Controller
@RequestMapping("dashboards")
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class DashboardQueryController {

    private final DashboardFinder dashboardFinder;
    private final UserService userService;
    private final DashboardMapper dashboardMapper;
    private final SystemDashboardService systemDashboardService;
    private final AuthorizationHelper authorizationHelper;
    private final MessageHelperBean messageHelper;

    @RequestMapping(value = "query", method= RequestMethod.GET)
    @ResponseBody
    public CountedResult<DashboardDto> findDashboards(@RequestParam String type,
                                                      @RequestParam(required = false) String query,
                                                      @RequestParam(value = "user", required = false) String username,
                                                      @RequestParam(value = "group", required = false) String groupname,
                                                      Pagination pagination) throws GroupNotFoundException {
        // Starts with the current user, loaded with the same "groups" argument used below when
        // another user is named.
        User user = userService.getUser(UserContext.current().getUser().getUserName(), "groups");

        // Querying on behalf of another user or a group requires full administration rights
        if (StringUtils.hasText(username)) {
            // The callback is empty, so this call serves only as a check before the subject is
            // replaced.
            authorizationHelper.assertFullAdministrationRights(() -> {
            });
            user = userService.getUser(username, "groups");
            // A named user that does not exist makes the request fail instead of falling back to
            // the current user.
            if (user == null) {
                throw new UserNotFoundException();
            }
        }

        UserGroup group = null;
        // The group is checked and loaded for every type but is read only in the all branch, so
        // with created or shared it only adds the rights check.
        if (StringUtils.hasText(groupname)) {
            authorizationHelper.assertFullAdministrationRights(() -> {
            });
            group = userService.getGroup(groupname);
            if (group == null) {
                throw new GroupNotFoundException();
            }
        }

        CountedResult<UserDashboard> results;
        if ("created".equalsIgnoreCase(type)) {
            results = dashboardFinder.findCreatedBy(user);
        } else if ("shared".equalsIgnoreCase(type)) {
            results = dashboardFinder.findSharedTo(user);
        } else if ("all".equalsIgnoreCase(type)) {
            // If both user and group are given, the group decides which dashboards are found, and
            // the user is ignored in this branch.
            if (group != null) {
                results = dashboardFinder.findAvailableTo(group);
            } else {
                results = dashboardFinder.findAvailableTo(user);
            }
            // System dashboards follow the same choice as the user dashboards: group-based when a
            // group was given, user-based otherwise.
            List<SystemDashboard> systemDashboards = group != null
                    ? systemDashboardService.getSystemDashboardsForGroup(group)
                    : systemDashboardService.getSystemDashboardsForUser(user);
            // Returns early with the mapper's combined paging. This skips the null filter and the
            // per-item fromDashboard mapping below.
            return dashboardMapper.getPagedDashboards(systemDashboards, results.getData(), pagination, query);
        } else {
            // Any other type, or none, fails here, after any user or group rights checks have
            // already run.
            throw new IllegalArgumentException("Invalid query type");
        }
        List<DashboardDto> dashboardDtos = results.getData().stream()
                .filter(Objects::nonNull)
                .map(dashboardMapper::fromDashboard)
                .collect(Collectors.toList());

        // Paging and the text query are applied to the mapped DTO list.
        return dashboardMapper.convert(dashboardDtos, pagination, query);
    }

    /**
     * Covers NotFullRightsException raised by this controller's handlers and responds with HTTP
     * 401 instead of an error page.
     */
    @ExceptionHandler(NotFullRightsException.class)
    @ResponseStatus(HttpStatus.UNAUTHORIZED)
    public @ResponseBody
    RestResult handleNotFullRightsException(NotFullRightsException e) {
        // The same localized message is logged at info level and returned with a false flag in the
        // RestResult body.
        log.info(messageHelper.getMessage("Brak_uprawnien_do_wykonania_akcji"));
        return new RestResult(false, messageHelper.getMessage("Brak_uprawnien_do_wykonania_akcji"));
    }
}
