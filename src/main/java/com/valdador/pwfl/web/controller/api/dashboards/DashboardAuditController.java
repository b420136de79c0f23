/*
 * Records audit entries when a client reports that a dashboard or gadget has loaded. Both
 * endpoints follow the same steps. They reload the calling user by name, find the item either
 * through the system dashboard service (by its string id) or the regular dashboard service (by a
 * numeric id), and collect a few descriptive parameters. They then pass the client-supplied start
 * time and the server's current time to the shared private audit helper.
 */
package com.valdador.pwfl.web.controller.api.dashboards;

import com.valdador.plugin.dashboard.Dashboard;
import com.valdador.plugin.dashboard.DashboardService;
import com.valdador.plugin.dashboard.Gadget;
import com.valdador.plugin.dashboard.SystemDashboardService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.audit.builder.ManualAuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.AllArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class DashboardAuditController {

    private final DashboardService dashboardService;
    private final SystemDashboardService systemDashboardService;
    private final UserService userService;

    @RequestMapping(value = "/dashboard/audit", method= RequestMethod.POST)
    @ResponseBody
    public void auditDashboard(@RequestParam String dashboardId, @RequestParam(required = false) boolean system,  @RequestParam  @DateTimeFormat(pattern= "yyyy-MM-dd'T'HH:mm:ss.SSSZ") Date started) {
        User user = userService.getUser(UserContext.current().getUser().getUserName());
        // Only the non-system branch parses the id, so a non-numeric id makes Long.valueOf throw
        // NumberFormatException.
        Dashboard dashboard = system ? systemDashboardService.getSystemDashboardForUser(dashboardId, user) : dashboardService.getDashboard(Long.valueOf(dashboardId));

        Map<String, Object>  params = new HashMap<>();
        params.put("dashboard.audit.dashboardname",dashboard.getName());
        // Stores the length of the gadget array, so a dashboard with three gadgets logs 3.
        params.put("dashboard.audit.numberofgadgets", dashboard.getGadgets().length);

        // The stop time is when this request is handled, so the recorded span runs from the
        // client's start to the server's receipt. Success is always true.
        audit(started, new Date(), AuditTypes.AUDIT_DASHBOARD_LOADED, user.getUserName(), true, params);
    }

    @RequestMapping(value = "/gadget/audit", method= RequestMethod.POST)
    @ResponseBody
    public void auditGadget(@RequestParam String gadgetId, @RequestParam(required = false) boolean system,  @RequestParam  @DateTimeFormat(pattern= "yyyy-MM-dd'T'HH:mm:ss.SSSZ") Date started) {
        User user = userService.getUser(UserContext.current().getUser().getUserName());
        // For system gadgets, Optional.get throws NoSuchElementException when no gadget is found
        // for this user.
        Gadget gadget = system ? systemDashboardService.findGadgetForUser(user, gadgetId).get() : dashboardService.getGadget(Long.valueOf(gadgetId));
        // Unlike the HashMap in auditDashboard, insertion order is kept here. The fixed keys come
        // first, then the properties marker, then each property.
        Map<String, Object>  params = new LinkedHashMap<>();
        params.put("gadget.audit.gadgetname", gadget.getName());
        params.put("gadget.audit.gadgetdescription",gadget.getDescription());
        params.put("dashboard.audit.dashboardname", gadget.getDashboard().getName());
        if(!gadget.getProperties().isEmpty()) {
            // Adds an empty-valued header entry so the property entries that follow are grouped
            // under it.
            params.put("gadget.audit.gadgetproperties","");
            // Property keys go into the same map as the fixed keys, so a property with the same
            // name would overwrite that entry. A null property value becomes an empty string.
            gadget.getProperties().forEach((k, v) -> params.put(k, v.getValue() != null ? v.getValue().toString() : ""));
        }
        audit(started, new Date(), AuditTypes.AUDIT_GADGET_LOADING, user.getUserName(), true, params);
    }

    /**
     * Every audit goes through this single builder chain, and build() must come before log().
     */
    private void audit( Date started, Date stopped, AuditTypes type, String userName, boolean success, Map<String, Object> params) {
        ManualAuditBuilder.getInstance()
                .type(type)
                .username(userName)
                .success(success)
                .params(params)
                .started(started)
                .stopped(stopped)
                .build()
                .log();
    }

}
