/*
 * Scheduled task that finds open workflow task assignments, groups them by the user to be
 * notified, and mails each user an HTML reminder built from a template file. execute drives the
 * flow: an optional holiday check, then one native SQL query per task name pattern through
 * getProcessAndTaskInfo and createHibernateQuery, then recipient selection in
 * getAllRecipientsForEmailSending. Rendering follows in prepareGroupEmailToSend or
 * prepareIndividualEmailToSend, which read the locale-specific template and fill placeholders
 * through prepareEmailContent. Each query row travels as a map of strings keyed by the column
 * alias constants, which the query builder and the renderer share. Mails leave asynchronously
 * through sendEmail, each on its own timer a few seconds after execute schedules it.
 */
package com.valdador.cuf.plannedtask.administration.mail;

import com.talrarex.CUF.util.extension.CUFTools;
import com.talrarex.CUF.util.extension.HolidaysFunctions;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.administration.email.EmailInfo;
import com.valdador.pwfl.administration.email.EmailMessage;
import com.valdador.pwfl.administration.email.EmailService;
import com.valdador.pwfl.administration.email.configuration.EmailConfiguration;
import com.valdador.pwfl.administration.email.configuration.EmailConfigurationService;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskDefinitionBuilder;
import com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTask;
import com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTaskScript;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.system.SystemPropertiesHelper;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.UserSettingsService;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.Sneaky;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.activity.ActivityAssignment;
import com.valdador.pwfl.workflow.activity.ActivityEntity;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.variable.format.ValueFormatter;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.SQLQuery;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;
import org.springframework.context.i18n.LocaleContextHolder;

import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

/**
 * Wysyla maila przypominajacy o oczekujących do akceptacji zadaniach, drogą mailową.
 * Z dostepnych API parametrow wyswietla wartosci wszystkich dostepnych zmiennych procesowych
 */
@Slf4j
@ScheduledTask
@ScheduledTaskScript("scripts/mail/send-new-task-email-form.js")
public class SendEmailTask {

    /**
     * Column aliases of the native query, also used as keys of each row map and of the scalar map.
     * Changing one means keeping the SELECT alias, the scalar key and the lookups in
     * prepareEmailContent in step.
     */
    private static final String DEADLINETIME = "deadlinetime";

    private static final String PROCESSDEFID = "processdefid";

    private static final String RESOURCEID = "resourceid";

    private static final String PROCESSID = "processid";

    private static final String ACTIVITYSTARTTIME = "activitystarttime";

    private static final String ACTIVITYID = "activityid";

    private static final String PROCESSSTARTTIME = "processstarttime";

    /**
     * One process name column per supported language is added with this prefix, e.g.
     * processname_en, and getLocalizedProperty picks the one for the user's language.
     */
    private static final String PROCESSNAME_PREFIX = "processname_";

    private static final String ACTIVITYNAME_PREFIX = "activityname_";

    /**
     * Also the name of the bound query parameter for the task name filter, and the base key for
     * the per-language activity name columns.
     */
    private static final String ACTIVITYNAME = "activityname";

    private static final String PROCESSNAME = "processname";

	/**
	 * The value String.indexOf returns when a template marker is absent.
	 */
	private static final int NOT_FOUND_INDEX = -1;

	/**
	 * Beans are fetched from the Spring context when the task object is constructed, so an
	 * instance can only be created once that context is running.
	 */
	private final UserSettingsService userSettingsService = SpringContext.getBean(UserSettingsService.class);

	private final EmailService emailService = SpringContext.getBean(EmailService.class);

	private final EmailConfigurationService emailConfigurationService = SpringContext
			.getBean(EmailConfigurationService.class);

	private final SystemPropertiesHelper systemPropertiesHelper = SpringContext
			.getBean(SystemPropertiesHelper.class);

	@Define
	public void definition(ScheduledTaskDefinitionBuilder builder) {
		builder.id("send-new-task-email-task")
				.name("sendNewTaskEmail")
				.description("sendNewTaskEmail_desc")
				.parameter().id("process_def_id").name("advancedTask.paramName.processDefId")
					.description("advancedTask.paramDesc.processDefIdCES").type(Types.STRING).create()
				.parameter().id("task_names").name("advancedTask.paramName.taskName")
					.description("advancedTask.paramDesc.taskNameCES").type(Types.STRING_ARRAY).create()
				.parameter().id("is_superior").name("advancedTask.paramName.isSuperiorCES")
					.description("advancedTask.paramDesc.isSuperiorCES").type(Types.BOOLEAN).create()
				.parameter().id("only_own_task").name("advancedTask.paramName.onlyOwnTaskCES")
					.description("advancedTask.paramDesc.onlyOwnTaskCES").type(Types.BOOLEAN).create()
				.parameter().id("group_sending").name("advancedTask.paramName.groupSendingCES")
					.description("advancedTask.paramDesc.groupSendingCES").type(Types.BOOLEAN).create()
				.parameter().id("subject").name("advancedTask.paramName.subject")
					.description("advancedTask.paramDesc.subject").type(Types.STRING).create()
				.parameter().id("email_template").name("advancedTask.paramName.emailTemplateCES")
					.description("advancedTask.paramDesc.emailTemplateCES").type(Types.STRING).create()
				.parameter().id("skip_sending_email_on_holiday").name("advancedTask.paramName.skipSendingEmailOnHoliday")
					.description("advancedTask.paramDesc.skipSendingEmailOnHoliday").type(Types.BOOLEAN).create();
	}

	/**
	 * Rows for every task name are collected first and merged per recipient before any mail is
	 * built, so in group mode a user receives one mail covering all patterns rather than one per
	 * pattern.
	 */
	public void execute(@Param("process_def_id") String processDefId,
						@Param("task_names") String[] taskDefNames,
						@Param("is_superior") boolean isSuperior,
						@Param("only_own_task") boolean onlyOwnTask,
						@Param("group_sending") boolean isGroupSending,
						@Param("subject") String subject,
						@Param("email_template") String emailTemplatePath,
						@Param("skip_sending_email_on_holiday") boolean skipSendingEmailOnHoliday) {

		log.info("sendNewTaskEmail(processDefId={}, taskDefNames={}, isSuperior={}, onlyOwnTask={}, isGroupSending={}, subject={}, emailTemplatePath={}, skipSendingEmailOnHoliday={})",
				processDefId, Arrays.toString(taskDefNames), isSuperior, onlyOwnTask, isGroupSending, subject, emailTemplatePath, skipSendingEmailOnHoliday);

		// The duration logged at the end covers only the queries, rendering and scheduling, since
		// the mails are sent later on timer threads.
		long startTime = new Date().getTime();

		// With the flag off the holiday helper is not called at all; with it on, the run stops on
		// any day the helper does not report as a working day.
		if (skipSendingEmailOnHoliday && HolidaysFunctions.checkHoliday(Calendar.getInstance(), null) != HolidaysFunctions.WORKING_DAY) {
			log.info("Dzis jest swieto, zgodnie z ustawionym parametrem powiadomienia o nowym zadaniu nie beda wysylane");
			return;
		}

		// A missing or empty list, or one containing *, collapses to the single pattern *.
		// getProcessAndTaskInfo turns that into LIKE '%', so every open task is queried once
		// instead of once per name.
		if (taskDefNames == null || taskDefNames.length == 0 || Arrays.asList(taskDefNames).contains("*")) {
			taskDefNames = new String[]{"*"};
		}

		// Insertion-ordered, so recipients are mailed in the order they are first met. A task
		// matched by more than one name pattern is added once per matching pattern.
		Map<String, List<Map<String, String>>> recipientsNotifications = new LinkedHashMap<>();

		for (String taskDefName : taskDefNames) {
			Map<String, List<Map<String, String>>> recipientsToMailInfo =
					getAllRecipientsForEmailSending(isSuperior, onlyOwnTask, getProcessAndTaskInfo(processDefId, taskDefName));
			for (Entry<String, List<Map<String, String>>> entry : recipientsToMailInfo.entrySet()) {
				recipientsNotifications.computeIfAbsent(entry.getKey(), key -> new LinkedList<>()).addAll(entry.getValue());
			}
		}

		for (Entry<String, List<Map<String, String>>> entry : recipientsNotifications.entrySet()) {
			String recipient = entry.getKey();
			List<Map<String, String>> recipientNotification = entry.getValue();

			// The recipient key is a user name produced by getAllRecipientsForEmailSending; its
			// address is read from the workflow engine's user administration.
			String userEmail = Sneaky.throwing(() -> Shark.getInstance().getAdminInterface()
					.getUserGroupAdministration().getUserEMailAddress(recipient));

			// Users without an address are logged and skipped, and their tasks are not sent to
			// anyone else.
			if (isBlank(userEmail)) {
				log.warn("Nie mozna wysłać maila do uzytkownika <{}> gdyż nie ma on ustawionego adresu email", recipient);
				continue;
			}

			// Either preparation method can return null when the template cannot be read; no mail
			// is sent then. Without group sending each task gets a mail of its own.
			for (List<Map<String, String>> part : isGroupSending ? List.of(recipientNotification)
					: recipientNotification.stream().map(List::of).toList()) {
				// Both modes use the same template path, but only the group renderer needs the row
				// markers in it.
				String emailToSend = isGroupSending ?
						prepareGroupEmailToSend(part, emailTemplatePath, recipient) :
						prepareIndividualEmailToSend(part, emailTemplatePath, recipient);
				if (emailToSend != null) {
					sendEmail(userEmail, subject, emailToSend);
				}
			}
		}

		log.info("Czas wykonywania zadania zaplanowanego sendNewTaskEmail: {}", CUFTools.plannedTaskDuration(new Date().getTime() - startTime));
	}

	/**
	 * Maps each user to be notified to the task rows they receive. With onlyOwnTask and not
	 * isSuperior, the key is the assigned performer. With isSuperior, each superior of the
	 * performer gets the row, whatever onlyOwnTask says. With both flags false nothing is added
	 * and execute sends no mail. Example: a row for performer u1 whose superiors are s1 and s2 is
	 * listed under both s1 and s2.
	 */
	private Map<String, List<Map<String, String>>> getAllRecipientsForEmailSending(
			boolean isSuperior,
			boolean onlyOwnTask,
			List<Map<String, String>> taskResults) {

		Map<String, List<Map<String, String>>> recipientsNotification = new HashMap<>();

		for (Map<String, String> mapResult : taskResults) {
            // Each row comes from one assignment record, so a task assigned to several users
            // yields one row per user.
            String performer = mapResult.get(RESOURCEID);
			if (onlyOwnTask && !isSuperior) {
				List<Map<String, String>> recipientNotification = Optional.ofNullable(recipientsNotification.get(performer))
						.orElseGet(LinkedList::new);
				recipientNotification.add(mapResult);
				recipientsNotification.put(performer, recipientNotification);
			} else {
				if (isSuperior) {
					// Resolved per row, so a performer with several tasks triggers the superior
					// lookup once for each of them.
					List<String> superiors = SpringContext.getBean(PositionFinder.class).getUserSuperiors(performer);
					for (String superior : superiors) {
						List<Map<String, String>> recipientNotification = Optional.ofNullable(recipientsNotification.get(superior))
								.orElseGet(LinkedList::new);
						recipientNotification.add(mapResult);
						recipientsNotification.put(superior, recipientNotification);
					}
				}
			}
		}

		return recipientsNotification;
	}

	/**
	 * Builds and runs one native query for a process definition and a task name, returning one
	 * string map per assignment row. Long columns are turned into decimal text, so later code
	 * parses the times back with Long.parseLong.
	 */
	private List<Map<String, String>> getProcessAndTaskInfo(final String processDefId, String taskDefName) {
        List<Map<String, String>> results = new LinkedList<>();
        List<String> supportedLocales = systemPropertiesHelper.getSupportedLanguagesParameter();

		StringBuilder sQuery = new StringBuilder("SELECT ");
        for (String locale : supportedLocales) {
            // Each supported language adds two subselect columns, for the translated process name
            // and activity name. A language without a translation yields null there.
            sQuery.append("(SELECT pt.name FROM pm_process_translation pt WHERE pt.processId = processes.id AND pt.language = '").append(locale).append("' ) ").append(PROCESSNAME_PREFIX).append(locale).append(", ");
            sQuery.append("(SELECT at.name FROM pm_activity_translation at WHERE at.packageid = processdefinitions.packageid and at.processdefid = processdefinitions.processdefinitionid and at.activitydefid = activities.activitydefinitionid and at.language = '").append(locale).append("' ) ").append(ACTIVITYNAME_PREFIX).append(locale).append(", ");
        }
        sQuery.append("processes.started ").append(PROCESSSTARTTIME).append(", assignmentstable.activityid ").append(ACTIVITYID).append(",assignmentstable.activityprocessid ").append(PROCESSID).append(", activities.activated activitystarttime, assignmentstable.resourceid resourceid, processdefinitions.processdefinitionid processdefid, d.min_deadlinetime deadlinetime ");

        // The LEFT JOIN keeps tasks without deadlines, which then have a null deadlinetime. For
        // tasks with several deadlines, only the earliest timelimit is kept.
        sQuery.append(" FROM assignmentstable JOIN  activities ON assignmentstable.activityid = activities.id JOIN  processes ON assignmentstable.activityprocessid = processes.id LEFT JOIN ( ").append("SELECT activity, MIN(timelimit) AS min_deadlinetime ").append("FROM deadlines GROUP BY activity) d ON assignmentstable.activity = d.activity JOIN  processdefinitions ON assignmentstable.activityprocessdefname = processdefinitions.name ");

		// Insertion order matters. createHibernateQuery adds scalars in this order, and the loop
		// below reads each row's columns by position in the same order, so keys and positions must
		// stay aligned.
		Map<String, Type> hmQueryIds = new LinkedHashMap<>();
		Map<String, String> hmWhereCondition = new HashMap<>();

        for (String locale : supportedLocales) {
            hmQueryIds.put(PROCESSNAME_PREFIX + locale, StandardBasicTypes.STRING);
            hmQueryIds.put(ACTIVITYNAME_PREFIX + locale, StandardBasicTypes.STRING);
        }

        hmQueryIds.put(PROCESSSTARTTIME, StandardBasicTypes.LONG);
        hmQueryIds.put(ACTIVITYID, StandardBasicTypes.STRING);
        hmQueryIds.put(ACTIVITYSTARTTIME, StandardBasicTypes.LONG);
        hmQueryIds.put(PROCESSID, StandardBasicTypes.STRING);
        hmQueryIds.put(RESOURCEID, StandardBasicTypes.STRING);
        hmQueryIds.put(PROCESSDEFID, StandardBasicTypes.STRING);
        // Declared as text although it holds a time limit; prepareEmailContent converts it with
        // Long.valueOf.
        hmQueryIds.put(DEADLINETIME, StandardBasicTypes.STRING);

        StringBuilder sbQuery = new StringBuilder(sQuery.toString());

		sbQuery.append("WHERE activities.state < 1000006 ");

		// A blank value or a lone * means no process filter, so tasks of every process definition
		// are queried.
		if (isNotBlank(processDefId) && (processDefId.compareTo("*") != 0)) {
			sbQuery.append("AND processdefinitions.processdefinitionid=(:processDefId) ");
            hmWhereCondition.put("processDefId", processDefId);
		}

        if (isNotBlank(taskDefName)) {
            sbQuery.append("AND ");
            // Every * becomes the SQL % wildcard; for example Approve* turns into LIKE 'Approve%'.
            // The value is bound as a named parameter rather than written into the SQL.
            if (taskDefName.contains("*")) {
                sbQuery.append("activities.name LIKE(:" + ACTIVITYNAME + ")");
                taskDefName = taskDefName.replace("*", "%");
            } else {
                sbQuery.append("activities.name=(:" + ACTIVITYNAME + ")");
            }
            hmWhereCondition.put(ACTIVITYNAME, taskDefName);
        }

		sQuery = new StringBuilder(sbQuery.toString());

		List<Object[]> result = createHibernateQuery(sQuery.toString(), hmQueryIds, hmWhereCondition);

		Set<String> queryIds = hmQueryIds.keySet();
        int i;

        // Each Object[] holds the scalars in the order they were added. Long values become text
        // and anything else is cast to String, so every scalar must be declared as LONG or STRING.
        for (Object[] row : result) {
			i = 0;
			HashMap<String, String> hmRow = new HashMap<>();
			for (String sQueryIdsKeyIterator : queryIds) {
            	Object column = row[i];
				i++;
                if (column instanceof Long longColumn) {
                    hmRow.put(sQueryIdsKeyIterator, longColumn.toString());
                } else {
                    hmRow.put(sQueryIdsKeyIterator, (String) column);
                }
			}
			results.add(hmRow);
		}
		return results;
	}

	private String prepareGroupEmailToSend(List<Map<String, String>> recipientNotification, String emailTemplate, String username) {
		try {
			// The user's saved locale wins; otherwise the current thread's locale is used. Its
			// language picks both the template file and the translated names.
			Locale userLocale = Optional.ofNullable(userSettingsService.getUserLocale(username))
					.orElse(LocaleContextHolder.getLocale());
			String emailContent = getEmailContentFromFile(emailTemplate, userLocale.getLanguage());

			String rowsPrefix = "@@rows@@";
			String endRowsPrefix = "@@end_rows@@";
			int groupTemplateStartPosition = emailContent.indexOf(rowsPrefix);
			int groupTemplateEndPosition = emailContent.indexOf(endRowsPrefix);
			if (groupTemplateStartPosition != NOT_FOUND_INDEX && groupTemplateEndPosition != NOT_FOUND_INDEX) {
				// Example: for A@@rows@@<tr>..</tr>@@end_rows@@B with two tasks, the result is A,
				// then the row rendered twice, then B.
				String row = emailContent.substring(groupTemplateStartPosition + rowsPrefix.length(), groupTemplateEndPosition);
				StringBuilder newRow = new StringBuilder();
				for (Map<String, String> mapTaskParams : recipientNotification) {
					newRow.append(prepareEmailContent(row, mapTaskParams, userLocale));
				}
				String startPart = prepareEmailContent(emailContent.substring(0, groupTemplateStartPosition), null, userLocale);
				String endPart = prepareEmailContent(
						emailContent.substring(groupTemplateEndPosition + endRowsPrefix.length()), null, userLocale);
				return startPart + newRow.toString() + endPart;
			}
			throw new IllegalArgumentException("@@rows@@ or @@end_rows@@ not found inside email template");
		} catch (IOException | BaseException e) {
			log.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Renders the whole template with one task's values. Errors from reading the template or from
	 * the workflow engine are logged and give null.
	 */
	private String prepareIndividualEmailToSend(List<Map<String, String>> recipientNotification, String emailTemplate, String username) {
		try {
			Locale userLocale = Optional.ofNullable(userSettingsService.getUserLocale(username))
					.orElse(LocaleContextHolder.getLocale());

			String emailContent = getEmailContentFromFile(emailTemplate, userLocale.getLanguage());

			String finalContent = null;
			// Each task is rendered over the same template, and only the last result is kept; the
			// caller passes one task at a time. An empty list yields null.
			for (Map<String, String> mapTaskParams : recipientNotification) {
				finalContent = prepareEmailContent(emailContent, mapTaskParams, userLocale);
			}
			return finalContent;
		} catch (IOException | BaseException e) {
			log.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Fills one template fragment with a task's values: fixed placeholders first, then one
	 * placeholder per process variable. The row map must hold activitystarttime and
	 * processstarttime as numeric text, since both are parsed with Long.parseLong. Every call
	 * queries the engine for the assignees, the process context and the process definition, so the
	 * cost grows with the number of rows.
	 */
	private String prepareEmailContent(String row, Map<String, String> mapTaskParams, Locale userLocale) throws BaseException {
		if (mapTaskParams == null) {
			return row;
		}

		// Created on each call and using the JVM default time zone; SimpleDateFormat instances are
		// not thread-safe.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("HH:mm");

		Date dateActivity = new Date(Long.parseLong(mapTaskParams.get(ACTIVITYSTARTTIME)));
		String activityDate = simpleDateFormat.format(dateActivity);
		String activityTime = simpleTimeFormat.format(dateActivity);

		Date dateProcess = new Date(Long.parseLong(mapTaskParams.get(PROCESSSTARTTIME)));
		String processDate = simpleDateFormat.format(dateProcess);
		String processTime = simpleTimeFormat.format(dateProcess);

		String processId = mapTaskParams.get(PROCESSID);
		String activityId = mapTaskParams.get(ACTIVITYID);
		String taskUsers = getAssignedUsers(processId, activityId);

		// The links lead to the task form and to its history view, with the process and activity
		// ids as query parameters. Their texts come from message keys in the user's locale.
		String httpSystemLink = SpringContext.getBean(SystemPropertiesHelper.class).prepareHttpLinkParameter();
		String link = httpSystemLink + "/ProcesActivity.do?processKey=" + processId + "&activityId=" + activityId;
		link = "<A Href=" + link + ">" + MessageHelper.getMessage("Przejdz_do_zadania", userLocale) + "</A>";

		String historyLink = httpSystemLink + "/ShowDetailHistory.do?ProcessId=" + processId + "&histActivityId=" + activityId;
		historyLink = "<A Href=" + historyLink + ">" + MessageHelper.getMessage("Zobacz_zadanie", userLocale) + "</A>";

		// A missing deadline gives an empty string. Otherwise getDeadline gives the days past due,
		// or an empty string when the deadline is not yet reached.
		String deadline = Optional.ofNullable(mapTaskParams.get(DEADLINETIME))
				.map(Long::valueOf)
				.map(this::getDeadline)
				.orElse("");

		// The patterns are passed to replaceAll, so "(@x@)" is a regex group. It matches just
		// "@x@", and the parentheses in the template stay in place. A "$" or "\" in a replacement
		// value is inserted literally.
		row = replace(row, "(@taskUsers@)", StringEscapeUtils.escapeHtml4(taskUsers));
		// replace leaves a placeholder untouched when its value is null. For example, a missing
		// translation for the user's language keeps @processname@ in the mail.
		row = replace(row, "(@processtype@)", mapTaskParams.get(PROCESSDEFID));
		row = replace(row, "(@processname@)", getLocalizedProperty(mapTaskParams, PROCESSNAME, userLocale));
		row = replace(row, "(@activitystarttime@)", activityTime);
		row = replace(row, "(@activitystartday@)", activityDate);
		row = replace(row, "(@processstartday@)", processDate);
		row = replace(row, "(@processstarttime@)", processTime);
		row = replace(row, "(@activityid@)", mapTaskParams.get(ACTIVITYID));
		row = replace(row, "(@activityname@)", getLocalizedProperty(mapTaskParams, ACTIVITYNAME, userLocale));
		row = replace(row, "(@deadlinetime@)", deadline);
		// Both spellings are accepted for the deadline placeholder.
		row = replace(row, "(@deadlineTime@)", deadline);
		row = replace(row, "(@link@)", link);
		row = replace(row, "(@historylink@)", historyLink);

		// Every process variable with a value replaces @name@ with its formatted, HTML-escaped
		// value. Variables without a value have their placeholder removed.
		Map<String, Object> processContext = SharkFunctions.GetProcessContext(
				SharkFunctions.getWfProcess(mapTaskParams.get(PROCESSID)));

		Iterator<String> indicesIterator = processContext.keySet().iterator();
		WorkflowProcess workflowProcess = SharkFunctions.getWorkflowProcessById(mapTaskParams.get(PROCESSID));
		while (indicesIterator.hasNext()) {
			String variableName = indicesIterator.next();
			Object objValue = processContext.get(variableName);
			if (objValue != null) {
				String value = ValueFormatter.getFormattedValue(objValue, workflowProcess.getDataField(variableName));
				row = row.replaceAll("(@" + variableName + "@)", Matcher.quoteReplacement(StringEscapeUtils.escapeHtml4(value)));
				// When the formatted value is an existing user name, @realusername_name@ is filled
				// with that user's real name; otherwise that placeholder is left as it is.
				if (Shark.getInstance().getAdminInterface().getUserGroupAdministration().doesUserExist(value)) {
					String realName = Shark.getInstance().getAdminInterface().getUserGroupAdministration().getUserRealName(value);
					row = row.replaceAll("(@realusername_" + variableName + "@)", Matcher.quoteReplacement(StringEscapeUtils.escapeHtml4(realName)));
				}
			} else {
				row = row.replaceAll("(@" + variableName + "@)", "");
			}
		}

		return row;
	}

	/**
	 * Returns the row unchanged for a null replacement, so the placeholder stays in the text.
	 */
	private String replace(String row, String toReplace, String replacement) {
		return replacement == null ? row : row.replaceAll(toReplace, Matcher.quoteReplacement(replacement));
	}

	/**
	 * Example: property processname with a Polish locale reads the key processname_pl. A language
	 * outside the supported list gives null.
	 */
	private String getLocalizedProperty(Map<String, String> map, String property, Locale locale) {
		return map.get(property + "_" + locale.getLanguage());
	}

	/**
	 * Lists the full names of the users behind a task, comma separated. A direct resource id gives
	 * just that user; without one, the user of every assignment is listed in the set's iteration
	 * order. Example: two assignees with full names First One and Second Two give First One,
	 * Second Two. A blank activity id returns an empty string without calling any service.
	 */
	private String getAssignedUsers(String processId, String activityId) {

		String taskUsers = "";

		if (isBlank(activityId)) {
			return taskUsers;
		}

		UserService userService = ServiceFactory.getUserService();
		ActivityService activityService = ServiceFactory.getActivityService();
		List<User> users = new LinkedList<>();

		ActivityEntity activity = (ActivityEntity) activityService.getActivity(processId, activityId, "assignments");
		String userName = activity.getResourceId();

		if (StringUtils.isEmpty(userName)) {
			Set<ActivityAssignment> assignments = Optional.ofNullable(activity.getAssignments()).orElseGet(HashSet::new);
			for (ActivityAssignment assignment : assignments) {
				users.add(userService.getUser(assignment.getUserName()));
			}
		} else {
			users.add(userService.getUser(userName));
		}

		for (User i : users) {
			if (isBlank(taskUsers)) {
				taskUsers = StringUtils.join(taskUsers, i.getFullName());
			} else {
				taskUsers = StringUtils.join(taskUsers, ", ", i.getFullName());
			}
		}

		return taskUsers;
	}

	/**
	 * Prefers a language-specific sibling of the template, e.g. mail/task.html with language pl
	 * tries mail/task_pl.html, and falls back to the given path when that file does not exist. The
	 * file is read as UTF-8, and each line, the last one included, ends with a newline character.
	 */
	private String getEmailContentFromFile(String emailTemplate, String language) throws IOException {

		String localEmailTemplate = FilenameUtils.removeExtension(emailTemplate) + "_" + language + "." +
				FilenameUtils.getExtension(emailTemplate);

		StringBuilder emailContent = new StringBuilder();

		try (
				FileInputStream fileInputStream = new FileInputStream(new File(localEmailTemplate).exists() ? localEmailTemplate : emailTemplate);
				BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream);
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(bufferedInputStream, StandardCharsets.UTF_8))
		) {
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				emailContent.append(line).append("\n");
			}
			return emailContent.toString();
		}
	}

	/**
	 * Sends asynchronously. A new Timer runs the task after 5 seconds, and the task then waits a
	 * random 0 to 10 seconds more, so mails go out 5 to 15 seconds after scheduling and are spread
	 * over time. The finally block cancels the timer so that its thread ends after the single run.
	 * Send failures are only logged, and execute never sees them.
	 */
	private void sendEmail(String recipient, String emailSubject, String emailContent) {
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					double dRand = Math.random() * 10000; //calculate the random number
					// The default configuration is read at send time, not when the mail was
					// scheduled.
					EmailConfiguration emailConfiguration = emailConfigurationService.getDefaultConfiguration();
					log.info("Wysylanie maila z adresu {} do uzytkownika: {}", emailConfiguration.getMailUser(), recipient);
					Thread.sleep((long) dRand); //sleep for time between 0 - 10s

					EmailMessage emailMessage = EmailMessage.builder()
							.recipient(recipient)
							.subject(emailSubject)
							.content(emailContent)
							.isHtml(true)
							.emailInfo(EmailInfo.builder().scheduledTaskName("sendNewTaskEmail").build())
							.build();

					emailService.send(emailMessage, emailConfiguration);
					log.info("Wyslanie maila z adresu {} do uzytkownika: {} powiodlo sie", emailConfiguration.getMailUser(), recipient);
				} catch (Exception e) {
					log.error("Exception in SendEmailTask: {}", e.getMessage(), e);
				} finally {
					timer.cancel();
				}
			}
		}, 5000);
	}

	/**
	 * Runs the native query in its own transaction, binding each where entry as a named parameter
	 * and declaring each scalar with its Hibernate type. The elements of each Object[] follow the
	 * order of the scalar map's keys, and getProcessAndTaskInfo relies on that order.
	 */
	private List<Object[]> createHibernateQuery(String query, Map<String, Type> queryIds, Map<String, String> whereCondition) {
		Session session = HibernateUtil.getSession();
		Transaction transaction = session.beginTransaction();

		SQLQuery sqlQuery = session.createSQLQuery(query);

		Set<String> setWhereCondition = whereCondition.keySet();
		for (String conditionKey : setWhereCondition) {
			String value = whereCondition.get(conditionKey);
			sqlQuery.setParameter(conditionKey, value);
		}

        Set<String> setQueryIds = queryIds.keySet();
		for (String sQueryIdsKey : setQueryIds) {
			sqlQuery.addScalar(sQueryIdsKey, queryIds.get(sQueryIdsKey));
		}

		List<Object[]> result = sqlQuery.list();
		transaction.commit();
		return result;
	}

	/**
	 * Returns how many days the time limit has already passed, not a date. A limit now or in the
	 * future gives an empty string.
	 */
	private String getDeadline(long deadlineTime) {
		long currentTime = System.currentTimeMillis();
		long delay = currentTime - deadlineTime;
		//Zwracam opoznienie wzgledem terminu w dniach
        if (delay <= 0) {
            return "";
        } else {
			// Example: a limit 36 hours in the past gives a delay of 129600000 ms, which is 1.5
			// days, printed as 1.50 with the default locale's decimal separator.
			float delayInDays = delay / 1000.0F / 3600.0F / 24.0F;
			return String.format("%.2f", delayInDays);
		}
	}
}
