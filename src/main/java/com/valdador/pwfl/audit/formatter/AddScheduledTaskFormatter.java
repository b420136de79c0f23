/*
 * Turns the raw parameter map recorded when a scheduled task is added into an ordered map of audit
 * entries keyed by AuditParamsNames, and the insertion order sets the order in which the entries
 * are shown. The identity fields come first. A schedule section follows, chosen by which keys are
 * present: a planMode value selects fields per mode, a runOnce flag selects the run-once layout,
 * and otherwise a first run plus period is written. Limits, flags, notifications and parameters
 * come last. Period text comes from buildPeriod with the current locale, and any exception is
 * logged and yields an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.administration.scheduledtask.info.PlanMode;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.log4j.Logger;
import org.springframework.context.i18n.LocaleContextHolder;

public class AddScheduledTaskFormatter extends Formatter {

    /**
     * Shared by all instances and used only to log the failure that makes format return an empty
     * map.
     */
    public static Logger log = Logger.getLogger(AddScheduledTaskFormatter.class);

    /**
     * Keys of the incoming map. Values read with a plain get produce an entry even when the key is
     * absent, with a null value; keys guarded by containsKey are skipped when missing.
     */
    private final String classnameKey = "classname";
    private final String methodKey = "method";
    private final String nameKey = "name";
    private final String descriptionKey = "description";
    private final String categoryKey = "categoryName";
    private final String planModeKey = "planMode";
    private final String firstRunKey = "firstRun";
    private final String periodValueKey = "periodValue";
    private final String periodUnitKey = "periodUnit";
    private final String activeKey = "active";
    private final String saveHistoryKey = "savehistory";
    private final String runOnceKey = "runOnce";
    private final String startingHourKey = "startingHour";
    private final String endingHourKey = "endingHour";
    private final String daysFromMonthEndKey = "daysFromMonthEnd";
    private final String targetHourKey = "targetHour";
    private final String targetMinuteKey = "targetMinute";
    private final String cronExpressionKey = "cronExpression";
    private final String maxWorkingMinutesKey = "maxWorkingMinutes";
    private final String userIdNotificationsKey = "userIdNotifications";
    private final String userNameNotificationsKey = "userNameNotifications";
    private final String emailNotificationsKey = "emailNotifications";
    private final String parametersKey = "parameters";

    /**
     * The locale is read once for the two boolean translations. Period value and unit are read up
     * front because three separate branches may format them.
     */
    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> hashMap) {
        try {
            Locale locale = LocaleContextHolder.getLocale();
            String periodValue = hashMap.get(periodValueKey);
            String periodUnit = hashMap.get(periodUnitKey);
            LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();

            formattedMap.put(AuditParamsNames.CLASSNAME.toString(), hashMap.get(classnameKey));
            formattedMap.put(AuditParamsNames.METHOD.toString(), hashMap.get(methodKey));
            formattedMap.put(AuditParamsNames.SCHEDULED_TASK_NAME.toString(), hashMap.get(nameKey));
            formattedMap.put(AuditParamsNames.SCHEDULED_TASK_DESCR.toString(), hashMap.get(descriptionKey));
            formattedMap.put(AuditParamsNames.CATEGORY.toString(), hashMap.get(categoryKey));

            // planMode takes precedence over runOnce: when both keys exist, only the plan-mode
            // layout is written and runOnce is ignored.
            if(hashMap.containsKey(planModeKey)) {
                String planModeName = hashMap.get(planModeKey);
                // A name that is not a PlanMode constant, or a null value under the key, makes
                // valueOf throw. The whole result then falls back to the empty map from the catch
                // block.
                PlanMode planMode = PlanMode.valueOf(planModeName);
                // The translated mode is put before the switch, so it appears even for a mode that
                // has no case below.
                formattedMap.put(AuditParamsNames.SCHEDULED_TASK_PLAN_MODE.toString(), translatePlanMode(planModeName));
                // Each case adds only the fields of that schedule kind. For example, PERIODIC with
                // value "15" and unit "minute" writes the first run, "15 " plus the translated
                // minute label, and then the starting and ending hours.
                switch (planMode) {
                    case RUN_ONCE -> formattedMap.put(AuditParamsNames.FIRST_RUN.toString(), hashMap.get(firstRunKey));
                    case PERIODIC -> {
                        formattedMap.put(AuditParamsNames.FIRST_RUN.toString(), hashMap.get(firstRunKey));
                        formattedMap.put(AuditParamsNames.PERIOD.toString(), buildPeriod(periodValue, periodUnit));
                        formattedMap.put(AuditParamsNames.SCHEDULED_TASK_STARTING_HOUR.toString(), hashMap.get(startingHourKey));
                        formattedMap.put(AuditParamsNames.SCHEDULED_TASK_ENDING_HOUR.toString(), hashMap.get(endingHourKey));
                    }
                    // This mode writes no first-run entry, only the month-end offset and the
                    // target hour and minute.
                    case AT_THE_END_OF_MONTH -> {
                        formattedMap.put(AuditParamsNames.SCHEDULED_TASK_DAYS_FROM_MONTH_END.toString(), hashMap.get(daysFromMonthEndKey));
                        formattedMap.put(AuditParamsNames.SCHEDULED_TASK_TARGET_HOUR.toString(), hashMap.get(targetHourKey));
                        formattedMap.put(AuditParamsNames.SCHEDULED_TASK_TARGET_MINUTE.toString(), hashMap.get(targetMinuteKey));
                    }
                    case CRON -> formattedMap.put(AuditParamsNames.SCHEDULED_TASK_CRON_EXPRESSION.toString(), hashMap.get(cronExpressionKey));
                }
            } else if (hashMap.containsKey(runOnceKey)) {
                String runOnce = hashMap.get(runOnceKey);
                formattedMap.put(AuditParamsNames.SCHEDULED_TASK_RUN_ONCE.toString(), runOnce);
                formattedMap.put(AuditParamsNames.FIRST_RUN.toString(), hashMap.get(firstRunKey));
                // The comparison ignores case and accepts null: "TRUE" suppresses the period,
                // while "false" or a null value adds it.
                if (!Strings.CI.equals(runOnce, "true")) {
                    formattedMap.put(AuditParamsNames.PERIOD.toString(), buildPeriod(periodValue, periodUnit));
                }
                // The hours are written only as a pair; if just one of the two keys is present,
                // neither appears.
                if (hashMap.containsKey(startingHourKey) && hashMap.containsKey(endingHourKey)) {
                    formattedMap.put(AuditParamsNames.SCHEDULED_TASK_STARTING_HOUR.toString(), hashMap.get(startingHourKey));
                    formattedMap.put(AuditParamsNames.SCHEDULED_TASK_ENDING_HOUR.toString(), hashMap.get(endingHourKey));
                }
            } else {
                // Neither planMode nor runOnce was sent, so the schedule is recorded as a first
                // run plus a period.
                formattedMap.put(AuditParamsNames.FIRST_RUN.toString(), hashMap.get(firstRunKey));
                formattedMap.put(AuditParamsNames.PERIOD.toString(), buildPeriod(periodValue, periodUnit));
            }

            if(hashMap.containsKey(maxWorkingMinutesKey)) {
                formattedMap.put(AuditParamsNames.SCHEDULED_TASK_MAX_WORKING_MINUTES.toString(), hashMap.get(maxWorkingMinutesKey));
            }
            // Active and save-history are written every time, after the schedule section, even
            // when their keys are missing; in that case the translation helper receives null.
            formattedMap.put(AuditParamsNames.ACTIVE.toString(), translateBooleanValue(hashMap.get(activeKey), locale));
            formattedMap.put(AuditParamsNames.SCHEDULED_TASK_SAVE_HISTORY.toString(), translateBooleanValue(hashMap.get(saveHistoryKey), locale));
            // User-ID notifications win over user-name notifications, so at most one of the two
            // entries is written.
            if(hashMap.containsKey(userIdNotificationsKey)) {
                formattedMap.put(AuditParamsNames.SCHEDULED_TASK_USER_ID_NOTIFICATIONS.toString(), hashMap.get(userIdNotificationsKey));
            } else if(hashMap.containsKey(userNameNotificationsKey)) {
                formattedMap.put(AuditParamsNames.SCHEDULED_TASK_USER_NAME_NOTIFICATIONS.toString(), hashMap.get(userNameNotificationsKey));
            }
            if(hashMap.containsKey(emailNotificationsKey)) {
                formattedMap.put(AuditParamsNames.SCHEDULED_TASK_EMAIL_NOTIFICATIONS.toString(), hashMap.get(emailNotificationsKey));
            }
            if(hashMap.containsKey(parametersKey)) {
                formattedMap.put(AuditParamsNames.SCHEDULED_TASK_PARAMETERS.toString(), hashMap.get(parametersKey));
            }
            return formattedMap;

        } catch (Exception e) {
            // Partial output is discarded: the caller gets an empty map rather than a half-filled
            // one.
            log.error(e.getMessage(), e);
            return new LinkedHashMap<>();
        }
    }

    /**
     * Builds the value, a space and a unit label by mapping the unit code to a message key and
     * looking it up for the current locale. Matching is exact and case-sensitive, so "Minute" or a
     * null unit reaches the last branch. That branch returns only the lookup of its own key and
     * drops the value.
     */
    private String buildPeriod(String periodValue, String periodUnit) {
        String translatedPeriodUnit = "";
        Locale locale = LocaleContextHolder.getLocale();

        if (StringUtils.equals(periodUnit, "minute")) {
            translatedPeriodUnit = MessageHelper.getOptionalMessage("minuty", locale);
        } else if (StringUtils.equals(periodUnit, "hour")) {
            translatedPeriodUnit = MessageHelper.getOptionalMessage("godziny", locale);
        } else if (StringUtils.equals(periodUnit, "day")) {
            translatedPeriodUnit = MessageHelper.getOptionalMessage("dni", locale);
        } else if (StringUtils.equals(periodUnit, "month")) {
            translatedPeriodUnit = MessageHelper.getOptionalMessage("Miesiace_30_dni", locale);
        } else if (StringUtils.equals(periodUnit, "year")) {
            translatedPeriodUnit = MessageHelper.getOptionalMessage("lata", locale);
        } else {
            return MessageHelper.getOptionalMessage("Brak", locale);
        }

        return periodValue + " " + translatedPeriodUnit;
    }

}
