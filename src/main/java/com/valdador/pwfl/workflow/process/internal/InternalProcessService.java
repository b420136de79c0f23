package com.valdador.pwfl.workflow.process.internal;

import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.util.SharkUtils;
import com.valdador.pwfl.workflow.activity.ActivityState;
import com.valdador.pwfl.workflow.process.internal.exception.ActivitySuspended;
import com.valdador.pwfl.workflow.process.internal.exception.AlreadyAccepted;
import com.valdador.pwfl.workflow.process.internal.exception.AlreadyAcceptingByAnotherUser;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.springframework.stereotype.Service;

/**
 * The engine-side checks of the process screens.
 */
@Service
public class InternalProcessService {

	/**
	 * The user's assignment of the activity, when he may open it: the activity is open, not suspended, and
	 * assigned to him.
	 *
	 * @throws ActivitySuspended when the activity is suspended
	 * @throws AlreadyAccepted when the activity is closed (or gone), or he has no assignment of it
	 * @throws AlreadyAcceptingByAnotherUser when another user accepted it
	 */
	public WfAssignment checkIfCanOpen(SharkTransaction st, String username, String processId, String activityId) throws Exception {
		WfActivity activity;
		try {
			activity = SharkUtils.getExecutionAdministration().getActivity(st, processId, activityId);
		} catch (BaseException e) {
			throw new AlreadyAccepted("No activity " + activityId + " in process " + processId);
		}
		ActivityState state = ActivityState.getState(activity.state(st));
		if (state == ActivityState.SUSPENDED) {
			throw new ActivitySuspended("The activity " + activityId + " is suspended");
		}
		if (!ActivityState.isOpen(state)) {
			throw new AlreadyAccepted("The activity " + activityId + " is closed");
		}
		ExecutionAdministration ea = SharkUtils.createExecutionAdministration(username);
		WfAssignment assignment;
		try {
			assignment = SharkFunctions.GetWfAssignment(st, ea, processId, activityId, username);
		} finally {
			ea.disconnect(st);
		}
		if (assignment == null) {
			for (WfAssignment other : activity.get_sequence_assignment(st, 0)) {
				if (other.get_accepted_status(st)) {
					throw new AlreadyAcceptingByAnotherUser("Another user holds the activity " + activityId);
				}
			}
			throw new AlreadyAccepted("The activity " + activityId + " is not assigned to " + username);
		}
		return assignment;
	}
}
