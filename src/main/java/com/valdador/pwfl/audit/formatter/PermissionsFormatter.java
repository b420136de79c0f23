/*
 * Turns the raw fields of a permission change audit event into an ordered display map. Nineteen
 * inputs are read by key: the resource name, a group flag and seventeen permission areas. Each
 * non-blank value passes through the inherited formatTextValueChange and is stored under the name
 * of its AuditParamsNames constant, while blank or missing inputs are left out entirely, so the
 * result may be empty. The order of the checks fixes the display order. Any exception, including
 * one from a null input map, is logged and replaced by an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class PermissionsFormatter extends Formatter {
    /**
     * Keys expected in the raw audit map; each must match the incoming spelling exactly, because
     * an unmatched key reads as null and its entry is then skipped.
     */
    private final String resourceNameKey = "resourceName";
    private final String isGroupKey = "isGroup";
    private final String systemKey = "system";
    private final String adminKey = "admin";
    private final String archiveKey = "archive";
    private final String docClassesKey = "docClasses";
    private final String linkKey = "link";
    private final String workflowKey = "workflow";
    private final String createProcessKey = "createProcess";
    private final String searchProcessKey = "searchProcess";
    private final String statsKey = "stats";
    private final String calendarKey = "calendar";
    private final String userAccountKey = "userAccount";
    private final String reportsKey = "reports";
    private final String viewsKey = "views";
    private final String pluginsKey = "plugins";
    private final String historyKey = "history";
    private final String hideSystemDashboardKey = "hideSystemDashboard";
    /**
     * The partialPermissions input is reported under PERMISSION_PARTIAL_REMOVAL, so here the
     * output key does not mirror the input key.
     */
    private final String partialPermissionsKey = "partialPermissions";

    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> map) {
        // All lookups happen before any output is built, so a null input map fails on the first
        // get and nothing partial is returned.
        try {
            String resourceName = map.get(resourceNameKey);
            String isGroup = map.get(isGroupKey);
            String system = map.get(systemKey);
            String admin = map.get(adminKey);
            String archive = map.get(archiveKey);
            String docClasses = map.get(docClassesKey);
            String link = map.get(linkKey);
            String workflow = map.get(workflowKey);
            String createProcess = map.get(createProcessKey);
            String searchProcess = map.get(searchProcessKey);
            String stats = map.get(statsKey);
            String calendar = map.get(calendarKey);
            String userAccount = map.get(userAccountKey);
            String reports = map.get(reportsKey);
            String views = map.get(viewsKey);
            String plugins = map.get(pluginsKey);
            String history = map.get(historyKey);
            String hideSystemDashboard = map.get(hideSystemDashboardKey);
            String partialPermissions = map.get(partialPermissionsKey);
            LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
            // isNotBlank treats null, empty and whitespace-only text alike, so a resourceName of "
            // " produces no RESOURCE_NAME entry.
            if (StringUtils.isNotBlank(resourceName)) {
                formattedMap.put(AuditParamsNames.RESOURCE_NAME.name(), formatTextValueChange(resourceName));
            }
            // The group flag goes through formatTextValueChange like the permission values, not
            // through a boolean translation.
            if (StringUtils.isNotBlank(isGroup)) {
                formattedMap.put(AuditParamsNames.IS_GROUP.name(), formatTextValueChange(isGroup));
            }
            // From here on every permission follows one pattern: test for non-blank, format, then
            // store under the matching PERMISSION_ constant. Adding a permission means adding a
            // key field, a lookup and one such block.
            if (StringUtils.isNotBlank(system)) {
                formattedMap.put(AuditParamsNames.PERMISSION_SYSTEM.name(), formatTextValueChange(system));
            }
            if (StringUtils.isNotBlank(admin)) {
                formattedMap.put(AuditParamsNames.PERMISSION_ADMIN.name(), formatTextValueChange(admin));
            }
            if (StringUtils.isNotBlank(archive)) {
                formattedMap.put(AuditParamsNames.PERMISSION_ARCHIVE.name(), formatTextValueChange(archive));
            }
            if (StringUtils.isNotBlank(docClasses)) {
                formattedMap.put(AuditParamsNames.PERMISSION_DOC_CLASSES.name(), formatTextValueChange(docClasses));
            }
            if (StringUtils.isNotBlank(link)) {
                formattedMap.put(AuditParamsNames.PERMISSION_LINK.name(), formatTextValueChange(link));
            }
            if (StringUtils.isNotBlank(workflow)) {
                formattedMap.put(AuditParamsNames.PERMISSION_WORKFLOW.name(), formatTextValueChange(workflow));
            }
            if (StringUtils.isNotBlank(createProcess)) {
                formattedMap.put(AuditParamsNames.PERMISSION_CREATE_PROCESS.name(), formatTextValueChange(createProcess));
            }
            if (StringUtils.isNotBlank(searchProcess)) {
                formattedMap.put(AuditParamsNames.PERMISSION_SEARCH_PROCESS.name(), formatTextValueChange(searchProcess));
            }
            if (StringUtils.isNotBlank(stats)) {
                formattedMap.put(AuditParamsNames.PERMISSION_STATS.name(), formatTextValueChange(stats));
            }
            if (StringUtils.isNotBlank(calendar)) {
                formattedMap.put(AuditParamsNames.PERMISSION_CALENDAR.name(), formatTextValueChange(calendar));
            }
            if (StringUtils.isNotBlank(userAccount)) {
                formattedMap.put(AuditParamsNames.PERMISSION_USER_ACCOUNT.name(), formatTextValueChange(userAccount));
            }
            if (StringUtils.isNotBlank(reports)) {
                formattedMap.put(AuditParamsNames.PERMISSION_REPORTS.name(), formatTextValueChange(reports));
            }
            if (StringUtils.isNotBlank(views)) {
                formattedMap.put(AuditParamsNames.PERMISSION_VIEWS.name(), formatTextValueChange(views));
            }
            if (StringUtils.isNotBlank(plugins)) {
                formattedMap.put(AuditParamsNames.PERMISSION_PLUGINS.name(), formatTextValueChange(plugins));
            }
            if (StringUtils.isNotBlank(history)) {
                formattedMap.put(AuditParamsNames.PERMISSION_HISTORY.name(), formatTextValueChange(history));
            }
            // hideSystemDashboard is reported like any other permission value, with no separate
            // inversion or translation.
            if (StringUtils.isNotBlank(hideSystemDashboard)) {
                formattedMap.put(AuditParamsNames.PERMISSION_HIDE_SYSTEM_DASHBOARD.name(), formatTextValueChange(hideSystemDashboard));
            }
            if (StringUtils.isNotBlank(partialPermissions)) {
                formattedMap.put(AuditParamsNames.PERMISSION_PARTIAL_REMOVAL.name(), formatTextValueChange(partialPermissions));
            }
            // Input made only of blank values returns an empty but non-null map, the same shape as
            // the failure path.
            return formattedMap;
        } catch (Exception e) {
            // Both the exception message and the stack trace are logged; from the result alone a
            // caller cannot tell a failure apart from an all-blank input.
            log.error(e.getMessage(), e);
            return new LinkedHashMap<>();
        }
    }
}
