/*
 * Handles the POST that edits a stored scheduled task. Slave servers are turned away with 403;
 * otherwise every request field is recorded for an audit entry. One Hibernate transaction then
 * loads the task with its parameters, refuses the edit while the task is processing, and parses
 * and validates the JSON parameter list and the scheduling fields. It copies them onto the entity,
 * merges the parameters and replaces both notification lists. After the transaction the task is
 * reloaded and either scheduled or removed from the scheduler according to its active flag, and
 * the audit entry is logged in the finally block whether the edit succeeded or not.
 */
package com.valdador.pwfl.web.controller.api.scheduledtasks;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.database.scheduledTasks.PeriodUnit;
import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksTableDAO;
import com.talrarex.util.scheduledTasks.AbstractPeriodicTask;
import com.talrarex.util.scheduledTasks.AbstractTask;
import com.talrarex.util.scheduledTasks.ScheduledTasksManager;
import com.valdador.pwfl.administration.scheduledtask.email.ScheduledTaskEmailNotification;
import com.valdador.pwfl.administration.scheduledtask.email.ScheduledTaskUserNotification;
import com.valdador.pwfl.administration.scheduledtask.info.PlanMode;
import com.valdador.pwfl.administration.scheduledtask.parameter.ScheduledTaskParameterFinder;
import com.valdador.pwfl.administration.scheduledtask.service.PeriodicTaskResolver;
import com.valdador.pwfl.administration.scheduledtask.service.ScheduledTaskEntityMethodValidator;
import com.valdador.pwfl.administration.scheduledtask.service.ScheduledTaskMethodFinder;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.audit.builder.AuditParamsBuilder;
import com.valdador.pwfl.audit.builder.ManualAuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.config.tomcat.ServerMode;
import com.valdador.pwfl.config.tomcat.TomcatService;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.Sneaky;
import com.valdador.pwfl.web.controller.api.scheduledtasks.dto.ParameterInfo;
import com.valdador.pwfl.web.controller.api.scheduledtasks.exception.ScheduledTaskConcurrentModificationException;
import com.valdador.pwfl.web.controller.api.scheduledtasks.exception.ScheduledTaskInvalidHoursRangeException;
import com.valdador.pwfl.web.controller.api.scheduledtasks.exception.ScheduledTaskNotAvailableException;
import com.valdador.pwfl.web.controller.api.scheduledtasks.method.ScheduledTaskReceivedParametersValidator;
import com.valdador.pwfl.web.security.AuthorizationHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import lombok.val;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.support.CronExpression;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Mapped under "scheduledtasks", so the single endpoint below answers at scheduledtasks/edit.
 */
@Controller
@RequestMapping("scheduledtasks")
@Slf4j
public class EditScheduledTaskController {

    @Autowired
    private ScheduledTaskParameterFinder scheduledTaskParameterFinder;
    @Autowired
    private ScheduledTaskMethodFinder scheduledTaskMethodFinder;
    @Autowired
    private ScheduledTaskParameterBuilder scheduledTaskParameterBuilder;
    @Autowired
    private ScheduledTaskEntityMethodValidator scheduledTaskEntityMethodValidator;
    @Autowired
    private ScheduledTaskReceivedParametersValidator scheduledTaskReceivedParametersValidator;
    @Autowired
    private PeriodicTaskResolver periodicTaskResolver;
    @Autowired
    private AuthorizationHelper authorizationHelper;
    @Autowired
    private TomcatService tomcatService;
    @Autowired
    private UserService userService;
    @Autowired
    private TransactionWrapper transactionWrapper;
    @Autowired
    private MessageHelperBean messageHelperBean;

    /**
     * One mapper serves every request; this class only reads with it and never reconfigures it.
     */
    private ObjectMapper objectMapper = new ObjectMapper();
    /**
     * The anonymous subclass keeps the generic type LinkedList<ParameterInfo> at runtime, so
     * Jackson builds ParameterInfo elements instead of plain maps.
     */
    private TypeReference<LinkedList<ParameterInfo>> parameterInfoType = new TypeReference<LinkedList<ParameterInfo>>() {
    };

    /**
     * Apart from the slave check, the answer is HTTP 200 with "success" true or false, plus
     * "error" holding a localized message for hours-range failures. The checkbox fields active and
     * saveHistory arrive as "on" when ticked and are absent otherwise.
     */
    @RequestMapping(value = "edit", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Map<String, Object>> editScheduledTask(@RequestParam Long id,
                                                                 @RequestParam String name,
                                                                 @RequestParam String description,
                                                                 @RequestParam String params,
                                                                 @RequestParam PlanMode planMode,
                                                                 @RequestParam(required = false) String nextRun,
                                                                 @RequestParam(required = false) Integer startingHour,
                                                                 @RequestParam(required = false) Integer endingHour,
                                                                 @RequestParam(required = false) Integer daysFromMonthEnd,
                                                                 @RequestParam(required = false) Integer targetHour,
                                                                 @RequestParam(required = false) Integer targetMinute,
                                                                 @RequestParam(required = false) Long maxWorkingMinutes,
                                                                 @RequestParam(required = false) Long periodValue,
                                                                 @RequestParam(required = false) PeriodUnit periodUnit,
                                                                 @RequestParam(required = false) String cronExpression,
                                                                 @RequestParam(required = false) String active,
                                                                 @RequestParam(required = false) String saveHistory,
                                                                 @RequestParam(required = false) List<String> userNameNotifications,
                                                                 @RequestParam(required = false) List<String> emailNotifications) {

        // This return comes before the try, so a request refused on a slave instance writes no
        // audit entry.
        if (tomcatService.getTomcatInstanceParameters().getServerMode() == ServerMode.SLAVE) {
            return new ResponseEntity<>(HttpStatus.FORBIDDEN);
        }

        log.info("Edytowanie zadania zaplanowanego...");

        // Only the exact value "on" counts as ticked; null or any other text gives false.
        boolean isActive = StringUtils.equals(active, "on");
        boolean logHistory = StringUtils.equals(saveHistory, "on");

        // Built before the try so the finally block can log it on every path; success(true) is set
        // only once the whole edit has gone through.
        ManualAuditBuilder auditBuilder = ManualAuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_UPDATE_SCHEDULED_TASK)
                .username(UserContext.current().getUser().getUserName());
        // Recorded from the raw request values before any validation, so a rejected edit is still
        // audited with what was sent. Null optional numbers become "" through Objects.toString,
        // e.g. startingHour null gives "", and a null notification list gives "".
        val auditParamsBuilder = new AuditParamsBuilder()
                .param("id", id)
                .param("name", name)
                .param("description", description)
                .param("planMode", planMode.name())
                .param("nextRun", nextRun)
                .param("periodValue", periodValue)
                .param("periodUnit", periodUnit != null ? periodUnit.getAuditKey() : null)
                .param("active", isActive)
                .param("savehistory", logHistory)
                .param("startingHour", Objects.toString(startingHour, ""))
                .param("endingHour", Objects.toString(endingHour, ""))
                .param("daysFromMonthEnd", Objects.toString(daysFromMonthEnd, ""))
                .param("targetHour", Objects.toString(targetHour, ""))
                .param("targetMinute", Objects.toString(targetMinute, ""))
                .param("maxWorkingMinutes", Objects.toString(maxWorkingMinutes, ""))
                .param("cronExpression", Objects.toString(cronExpression, ""))
                .param("userNameNotifications", ListUtils.emptyIfNull(userNameNotifications).stream()
                        .map(String::valueOf).collect(Collectors.joining(", ")))
                .param("emailNotifications", String.join(", ", ListUtils.emptyIfNull(emailNotifications)));

        // Holds at most two entries: "success" and, for hours-range errors, "error".
        Map<String, Object> result = new HashMap<>(2);
        try {
            // The check gets an empty action, so only the check itself matters here; anything it
            // throws ends in the generic catch with success false.
            authorizationHelper.assertFullAdministrationRights(() -> {
            });
            // The body throws checked exceptions from JSON reading and date parsing, so it is
            // wrapped in Sneaky.throwing to fit the session lambda; any exception leaves the
            // transaction and reaches the catch blocks below.
            transactionWrapper.doInHibernateTransaction(session -> Sneaky.throwing(() -> {
                val scheduledTask = ScheduledTasksTableDAO.getWithParameters(session, id);

                // Added only after the task has loaded, so the audit shows the staticId only when
                // the lookup got this far.
                auditParamsBuilder.param("staticId", scheduledTask.getStaticId());

                // A null processing flag counts as not processing, so the edit goes ahead.
                if (BooleanUtils.isTrue(scheduledTask.getIs_processing())) {
                    throw new ScheduledTaskConcurrentModificationException(
                            String.format("Scheduled task with id %s is during execution - concurrent modification is not allowed.", id));
                }

                // params must be a JSON array of ParameterInfo objects; malformed JSON fails here
                // and answers with success false and no error text.
                List<ParameterInfo> dtoParamList = objectMapper.readValue(params, parameterInfoType);

                // Each parameter is rendered as "id -> value", one per line, through
                // ScheduledTaskAuditParameter.
                val serializedAuditParameters = dtoParamList.stream()
                        .map(ScheduledTaskAuditParameter::from)
                        .map(ScheduledTaskAuditParameter::toString)
                        .collect(Collectors.joining("\n"));
                auditParamsBuilder.param("parameters", serializedAuditParameters);

                // With no method matching the entity, the edit stops before any field of the
                // entity changes.
                val methodDto = scheduledTaskMethodFinder.findScheduledTaskMethod(scheduledTask, true)
                        .orElseThrow(() -> new ScheduledTaskNotAvailableException(
                                String.format("Could not find method matching entity with id %d", id)
                        ));
                // The received parameters and then the stored entity parameters are both checked
                // against the method before anything is assigned.
                scheduledTaskReceivedParametersValidator.validateReceivedParametersAgainstMethod(dtoParamList, methodDto, false);
                scheduledTaskEntityMethodValidator.validateEntityParametersAgainstMethod(scheduledTask, methodDto, false);

                // A missing nextRun leaves this null, and the null is still written to next_run
                // below, clearing any earlier value.
                Date nextRunDate = null;
                if (nextRun != null) {
                    // Created per request; the pattern expects text such as "yyyy-MM-dd HH:mm:ss",
                    // and a parse failure ends in the generic catch.
                    SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    nextRunDate = dateFormatter.parse(nextRun);
                }
                // Null means no limit and passes; 0 or any negative value is rejected. This
                // exception type is the only one whose localized message reaches the client as
                // "error".
                if (maxWorkingMinutes != null && maxWorkingMinutes < 1) {
                    throw new ScheduledTaskInvalidHoursRangeException("Provided max working time is not a positive number",
                            this.messageHelperBean.getMessage("Provided_max_working_time_is_not_a_positive_number"));
                }

                ScheduledTaskDtoHelper.validateWorkingHours(startingHour, endingHour, periodValue, periodUnit);

                // The CRON checks apply only in CRON plan mode; in any other mode cronExpression
                // is not validated but is still stored below.
                if (planMode == PlanMode.CRON) {
                    if (StringUtils.isBlank(cronExpression)) {
                        throw new IllegalArgumentException("CRON plan mode requires cronExpression to be set");
                    }
                    if (!CronExpression.isValidExpression(cronExpression)) {
                        throw new IllegalArgumentException("Invalid CRON expression: " + cronExpression);
                    }
                }

                // Fields are assigned only after every check above has passed.
                scheduledTask.setName(name);
                scheduledTask.setDescription(description);
                scheduledTask.setPlanMode(planMode);
                scheduledTask.setIs_active(isActive);
                scheduledTask.setPeriodValue(periodValue);
                // A unit is kept only alongside a period value: with periodValue null the stored
                // unit is null whatever unit was sent.
                scheduledTask.setPeriodUnit(periodValue != null ? periodUnit : null);
                scheduledTask.setSaveHistory(logHistory);
                scheduledTask.setNext_run(nextRunDate);
                scheduledTask.setStartingHour(startingHour);
                scheduledTask.setEndingHour(endingHour);
                scheduledTask.setDaysFromMonthEnd(daysFromMonthEnd);
                scheduledTask.setTargetHour(targetHour);
                scheduledTask.setTargetMinute(targetMinute);
                scheduledTask.setMaxWorkingMinutes(maxWorkingMinutes);
                scheduledTask.setCronExpression(cronExpression);

                // The built parameters are merged: a match already on the entity gets the new
                // value, anything else is appended, and stored parameters with no counterpart in
                // the request stay as they are.
                val taskParametersDto = scheduledTaskParameterBuilder.buildTaskParameters(dtoParamList, scheduledTask);
                for (val taskParameterDto : taskParametersDto) {
                    setEntityParameter(scheduledTask, taskParameterDto);
                }

                // Both notification lists are fully replaced, clear first and then add, so an
                // empty or missing list removes every notification; a name or email sent twice
                // gives two entries.
                scheduledTask.getUserNotifications().clear();
                scheduledTask.getUserNotifications()
                        .addAll(ListUtils.emptyIfNull(userNameNotifications).stream()
                                .map(userName -> userService.getUser(userName))
                                .map(user -> ScheduledTaskUserNotification.builder().task(scheduledTask).user(user).build())
                                .collect(Collectors.toList())
                        );

                scheduledTask.getEmailNotifications().clear();
                scheduledTask.getEmailNotifications()
                        .addAll(ListUtils.emptyIfNull(emailNotifications).stream()
                                .map(email -> ScheduledTaskEmailNotification.builder().task(scheduledTask).email(email).build())
                                .collect(Collectors.toList())
                        );

                ScheduledTasksTableDAO.update(session, scheduledTask);
            }));

            // Read again after the transaction has ended, so the scheduler gets the stored state.
            final ScheduledTasksTable task = ScheduledTasksTableDAO.get(id);
            // The flag was just written from a primitive boolean, so unboxing it here cannot meet
            // a null set by this method.
            if (task.getIs_active()) {
                AbstractPeriodicTask<? extends AbstractTask> periodicTask = periodicTaskResolver.getInstance(task);
                ScheduledTasksManager.getInstance().getScheduler().schedule(periodicTask);
            } else {
                // An inactive task is removed from the scheduler by its id.
                ScheduledTasksManager.getInstance().getScheduler().delete(task.getId());
            }

            log.info("Zadanie zaplanowane zostało zaktualizowane.");
            result.put("success", true);
            auditBuilder.success(true);

            return new ResponseEntity<>(result, HttpStatus.OK);
        } catch (ScheduledTaskInvalidHoursRangeException e) {
            log.error(e.getMessage(), e);
            result.put("success", false);
            result.put("error", e.getLocalizedMessage());

            return new ResponseEntity<>(result, HttpStatus.OK);
        } catch (Exception e) {
            log.error(e.getLocalizedMessage(), e);
            result.put("success", false);

            return new ResponseEntity<>(result, HttpStatus.OK);
        } finally {
            // Runs on every path that entered the try, success or failure, with the success flag
            // set only by the success path.
            auditBuilder.params(auditParamsBuilder.build()).build().log();
        }
    }

    /**
     * Looks for an existing parameter on the entity that matches the built one, updates only its
     * value when found, and otherwise adds the built object itself to the entity's parameter
     * collection.
     */
    private void setEntityParameter(ScheduledTasksTable taskEntity, ScheduledTasksParametersTable taskParameterDto) {
        Optional<ScheduledTasksParametersTable> foundParameterEntity = scheduledTaskParameterFinder
                .findInEntity(taskEntity).by(taskParameterDto);

        if (foundParameterEntity.isPresent()) {
            val parameterEntity = foundParameterEntity.get();
            parameterEntity.setParameter_value(taskParameterDto.getParameter_value());
        } else {
            taskEntity.getScheduled_tasks_parameters().add(taskParameterDto);
        }
    }
}
