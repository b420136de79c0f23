/*
 * Declares what a process simulation does with activities: it lists a process's open activities,
 * streams its engine activities filtered by state in a given Shark transaction, claims and accepts
 * an activity by process and activity id, and reads an activity's variables.
 */
package com.valdador.pwfl.workflow.simulation.duplicated.context.activity;

import com.valdador.pwfl.workflow.activity.ActivityState;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfProcess;

/**
 * The activities of a process played in a simulation (as the user "admin").
 */
public interface SimulationActivityService {

	List<String> getOpenedActivities(String processId);

	/**
	 * Unlike the other methods, this one declares engine exceptions and lets them reach the
	 * caller.
	 */
	Stream<WfActivity> streamActivitiesByState(SharkTransaction sharkTransaction, WfProcess wfProcess, Predicate<ActivityState> predicate) throws Exception;

	void claimActivity(String processId, String activityId);

	void acceptActivity(String processId, String activityId, String actionName);

	Map<String, Object> getActivityContext(String processId, String activityId);
}
