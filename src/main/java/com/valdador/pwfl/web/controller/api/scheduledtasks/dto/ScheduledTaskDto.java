/*
 * Holds the editable and runtime state of one scheduled task: how it is identified, when and how
 * often it runs, who is notified, its progress and its ordered parameters. Getters and setters are
 * generated, and null fields are left out when the object is serialised to JSON.
 */
package com.valdador.pwfl.web.controller.api.scheduledtasks.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.talrarex.database.scheduledTasks.PeriodUnit;
import com.valdador.pwfl.administration.scheduledtask.info.PlanMode;
import com.valdador.pwfl.administration.scheduledtask.service.ScheduledTaskHelper;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ScheduledTaskDto {
	private Long id;
	private String name;
	private String annotationName;
	private String desc;
	private String annotationDesc;
	private String staticId;
	private String category;
	private String methodName;
	private String className;
	private Boolean active;
	private Boolean cancelable;
	private Boolean processing;
	private Boolean saveHistory;
	private List<String> userNameNotifications;
	private List<String> emailNotifications;
	private Double progress;
	private PlanMode planMode;
	private String firstRun;
	private String nextRun;
	private String lastRun;
	private Integer startingHour;
	private Integer endingHour;
	private Integer daysFromMonthEnd;
	private Integer targetHour;
	private Integer targetMinute;
	private Long maxWorkingMinutes;
	private Long period;
	private PeriodUnit periodUnit;
	private String cronExpression;
	private Boolean available;
	private String pluginId;
	private Boolean isComponent;
	private String componentTaskId;
	private List<ScheduledTaskParameterDto> parameters;
	private boolean deprecated; 
	
    @Override
    public String toString() {
        // Builds a signature such as "Task#run(a, b)": the simple class name, '#', the task name,
        // then parameters sorted by position, joined with ", " inside parentheses, so a task with
        // no parameters ends in "()". Parameters must not be null here.
        return ScheduledTaskHelper.simpleClassName(this.className) + "#" + this.name + this.parameters.stream().sorted(Comparator.comparing(ScheduledTaskParameterDto::getPosition)).map(ScheduledTaskParameterDto::toString).collect(Collectors.joining(", ", "(", ")"));
    }
}
