/*
 * Flattens workflow activities, together with fields of the process each belongs to, into a plain
 * bean for the web layer. The static build method walks a counted set of activities, copies
 * activity and process fields into one ActivityDto per entry, and carries the source total across
 * unchanged. The rest of the class is plain getters and setters.
 */
package com.valdador.pwfl.web.dto.activity;

import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityState;
import com.valdador.pwfl.workflow.process.ProcessEntity;
import com.valdador.pwfl.workflow.process.ProcessState;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ActivityDto {

    /**
     * Activity fields come first and process fields follow, so one DTO holds an activity and the
     * process it belongs to.
     */
    private String activityId;
    private String activityDefId;
    private String activityName;
    private String activityDescription;
    private ActivityState activityState;
    private String processName;
    private String processId;
    private String processDefId;
    private String processDescription;
    private ProcessState processState;
    /**
     * comingDate comes from the activity's creation time, while finishDate stays null unless build
     * sets it for an activity that is no longer open.
     */
    private Date comingDate;
    private Date finishDate;

    public ActivityDto() {
    }

    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    public String getActivityDefId() {
        return activityDefId;
    }

    public void setActivityDefId(String activityDefId) {
        this.activityDefId = activityDefId;
    }

    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public String getActivityDescription() {
        return activityDescription;
    }

    public void setActivityDescription(String activityDescription) {
        this.activityDescription = activityDescription;
    }

    public ActivityState getActivityState() {
        return activityState;
    }

    public void setActivityState(ActivityState activityState) {
        this.activityState = activityState;
    }

    public String getProcessName() {
        return processName;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }

    public String getProcessId() {
		return processId;
	}

	public void setProcessId(String processId) {
		this.processId = processId;
	}

	public String getProcessDefId() {
        return processDefId;
    }

    public void setProcessDefId(String processDefId) {
        this.processDefId = processDefId;
    }

    public String getProcessDescription() {
        return processDescription;
    }

    public void setProcessDescription(String processDescription) {
        this.processDescription = processDescription;
    }

    public ProcessState getProcessState() {
        return processState;
    }

    public void setProcessState(ProcessState processState) {
        this.processState = processState;
    }

    public Date getComingDate() {
        return comingDate;
    }

    public void setComingDate(Date comingDate) {
        this.comingDate = comingDate;
    }

    public Date getFinishDate() {
        return finishDate;
    }

    public void setFinishDate(Date finishDate) {
        this.finishDate = finishDate;
    }

    /**
     * The output keeps the input order and has exactly one DTO per activity. Empty source data
     * gives an empty list that still carries the source total. activities.getData() must not be
     * null, because the loop iterates it.
     */
    public static CountedResult<ActivityDto> build(CountedResult<Activity> activities) {
        CountedResult<ActivityDto> result = new CountedResult<>();
        List<ActivityDto> list = new ArrayList<>();

        for (Activity activity : activities.getData()) {
            ActivityDto dto = new ActivityDto();
            // Every activity must have a process, and that process must have a process definition,
            // or the chained calls below throw NullPointerException.
            ProcessEntity process = activity.getProcess();
            String processDefId = process.getProcessDefinition().getProcessDefinitionId();

            dto.setActivityId(activity.getActivityId());
            dto.setActivityDefId(activity.getActivityDefinitionId());
            dto.setActivityName(activity.getName());
            dto.setActivityDescription(activity.getDescription());
            dto.setProcessDefId(processDefId);
            dto.setProcessName(process.getName());
            dto.setProcessId(process.getProcessId());
            dto.setProcessDescription(process.getDescription());
            dto.setActivityState(activity.getState());
            
            // The creation time is copied for every activity, whether it is open or not.
            dto.setComingDate(activity.getCreatedTime());
            // finish date is only set for activities that are no longer open
            if(!ActivityState.isOpen(dto.getActivityState()))
            	dto.setFinishDate(activity.getLastStateTime());

            // The process state is copied as it is and is not checked against the activity state.
            dto.setProcessState(process.getState());

            list.add(dto);
        }

        result.setData(list);
        // The total is copied from the source and not taken from list.size(). A source with total
        // 57 and 10 entries in its data gives 10 DTOs with total 57.
        result.setTotal(activities.getTotal());

        return result;
    }

}
