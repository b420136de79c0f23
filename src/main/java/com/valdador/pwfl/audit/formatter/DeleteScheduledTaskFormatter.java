/*
 * Turns the raw key/value map recorded when a scheduled task is deleted into an ordered map of
 * audit labels to display values. If the map has no "parameters" entry, the whole job is handed to
 * a ManageScheduledTaskFormatter. Otherwise format copies the identity fields first. It then adds
 * only the scheduling fields that belong to the recorded plan mode, or to the run-once/periodic
 * shape when no plan mode is present. Last come the flags, limits, notification targets and
 * parameters. buildPeriod turns a period value and unit into localized text.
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

public class DeleteScheduledTaskFormatter extends Formatter {

	public static Logger log = Logger.getLogger(DeleteScheduledTaskFormatter.class);

	/**
	 * Each constant is a key in the incoming values map; it must match the key the audit producer
	 * wrote, or the matching entry comes out as null.
	 */
	private final String idKey = "id";
	private final String staticIdKey = "staticId";
	private final String nameKey = "name";
	private final String descriptionKey = "description";
	private final String planModeKey = "planMode";
	private final String nextRunKey = "nextRun";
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
	 * Built once per instance and used only when the map has no "parameters" entry.
	 */
	private final ManageScheduledTaskFormatter standardManageFormatter = new ManageScheduledTaskFormatter();

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> valuesMap) {
		// The "parameters" entry is what routes a map to this formatter's own layout instead of
		// the shared manage-task layout.
		if (!valuesMap.containsKey(parametersKey)) {
			return standardManageFormatter.format(valuesMap);
		}
		try {
			Locale locale = LocaleContextHolder.getLocale();
			// Read up front because two separate branches below may need the period.
			String periodValue = valuesMap.get(periodValueKey);
			String periodUnit = valuesMap.get(periodUnitKey);

			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
			formattedMap.put(AuditParamsNames.SCHEDULED_TASK_ID.toString(), valuesMap.get(idKey));
			formattedMap.put(AuditParamsNames.SCHEDULED_TASK_STATIC_ID.toString(), valuesMap.get(staticIdKey));
			formattedMap.put(AuditParamsNames.SCHEDULED_TASK_NAME.toString(), valuesMap.get(nameKey));
			formattedMap.put(AuditParamsNames.SCHEDULED_TASK_DESCR.toString(), valuesMap.get(descriptionKey));
			// With a plan mode present, only the fields relevant to that mode are written, so
			// output for a CRON task has no next run or period.
			if (valuesMap.containsKey(planModeKey)) {
				String planModeName = valuesMap.get(planModeKey);
				// A name that matches no PlanMode constant makes valueOf throw. The catch below
				// then logs it and the caller gets an empty map, not a partial one.
				PlanMode planMode = PlanMode.valueOf(planModeName);
				formattedMap.put(AuditParamsNames.SCHEDULED_TASK_PLAN_MODE.toString(), translatePlanMode(planModeName));
				switch (planMode) {
				case RUN_ONCE:
					formattedMap.put(AuditParamsNames.SCHEDULED_TASK_NEXT_RUN.toString(),
							valuesMap.get(nextRunKey));
					break;
				case PERIODIC:
					formattedMap.put(AuditParamsNames.SCHEDULED_TASK_NEXT_RUN.toString(),
							valuesMap.get(nextRunKey));
					formattedMap.put(AuditParamsNames.PERIOD.toString(), buildPeriod(periodValue, periodUnit));
					formattedMap.put(AuditParamsNames.SCHEDULED_TASK_STARTING_HOUR.toString(),
							valuesMap.get(startingHourKey));
					formattedMap.put(AuditParamsNames.SCHEDULED_TASK_ENDING_HOUR.toString(),
							valuesMap.get(endingHourKey));
					break;
				case AT_THE_END_OF_MONTH:
					formattedMap.put(AuditParamsNames.SCHEDULED_TASK_DAYS_FROM_MONTH_END.toString(),
							valuesMap.get(daysFromMonthEndKey));
					formattedMap.put(AuditParamsNames.SCHEDULED_TASK_TARGET_HOUR.toString(),
							valuesMap.get(targetHourKey));
					formattedMap.put(AuditParamsNames.SCHEDULED_TASK_TARGET_MINUTE.toString(),
							valuesMap.get(targetMinuteKey));
					break;
				case CRON:
					formattedMap.put(AuditParamsNames.SCHEDULED_TASK_CRON_EXPRESSION.toString(),
							valuesMap.get(cronExpressionKey));
					break;
				// Any other PlanMode constant adds only the translated mode label, with no
				// scheduling fields.
				default:
					break;
				}
			} else {
				// Without a plan mode, the run-once flag decides the layout, and the next run plus
				// starting and ending hours are always written.
				String runOnce = valuesMap.get(runOnceKey);
				formattedMap.put(AuditParamsNames.SCHEDULED_TASK_RUN_ONCE.toString(), runOnce);
				formattedMap.put(AuditParamsNames.SCHEDULED_TASK_NEXT_RUN.toString(), valuesMap.get(nextRunKey));
				// The comparison ignores case, so "TRUE" also skips the period. A null or missing
				// flag is not equal to "true", so the period is added.
				if (!Strings.CI.equals(runOnce, "true")) {
					formattedMap.put(AuditParamsNames.PERIOD.toString(), buildPeriod(periodValue, periodUnit));
				}
				formattedMap.put(AuditParamsNames.SCHEDULED_TASK_STARTING_HOUR.toString(),
						valuesMap.get(startingHourKey));
				formattedMap.put(AuditParamsNames.SCHEDULED_TASK_ENDING_HOUR.toString(),
						valuesMap.get(endingHourKey));
			}
			// The same locale taken at the start is reused so both boolean fields are translated
			// alike.
			formattedMap.put(AuditParamsNames.ACTIVE.toString(),
					translateBooleanValue(valuesMap.get(activeKey), locale));
			formattedMap.put(AuditParamsNames.SCHEDULED_TASK_SAVE_HISTORY.toString(),
					translateBooleanValue(valuesMap.get(saveHistoryKey), locale));
			formattedMap.put(AuditParamsNames.SCHEDULED_TASK_MAX_WORKING_MINUTES.toString(),
					valuesMap.get(maxWorkingMinutesKey));

			// The user-id entry wins when present; only otherwise is the user-name entry written,
			// so the output never holds both.
			if (valuesMap.containsKey(userIdNotificationsKey)) {
				formattedMap.put(AuditParamsNames.SCHEDULED_TASK_USER_ID_NOTIFICATIONS.toString(),
						valuesMap.get(userIdNotificationsKey));
			} else {
				formattedMap.put(AuditParamsNames.SCHEDULED_TASK_USER_NAME_NOTIFICATIONS.toString(),
						valuesMap.get(userNameNotificationsKey));
			}

			formattedMap.put(AuditParamsNames.SCHEDULED_TASK_EMAIL_NOTIFICATIONS.toString(),
					valuesMap.get(emailNotificationsKey));
			formattedMap.put(AuditParamsNames.SCHEDULED_TASK_PARAMETERS.toString(), valuesMap.get(parametersKey));
			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return new LinkedHashMap<>();
	}

	/**
	 * The unit is matched exactly and case-sensitively against five unit words, each mapped to its
	 * own message key in the current locale. For example, value "15" with unit "hour" gives "15 "
	 * followed by the localized text for that key.
	 */
	private String buildPeriod(String periodValue, String periodUnit) {
		String translatedPeriodUnit = StringUtils.EMPTY;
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
			// An unknown or null unit returns only the fallback message and leaves out the period
			// value altogether.
			return MessageHelper.getOptionalMessage("Brak", locale);
		}

		return periodValue + " " + translatedPeriodUnit;
	}
}
