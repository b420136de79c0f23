/*
 * Turns a Shark workflow activity into the application's ActivityEntity, reading every field
 * through the given SharkTransaction. convertActivity looks up the owning process key and the
 * activity key, resolves the XPDL definition id via SharkFunctions, copies name, description and
 * state, and fills three timestamps from the helper methods below. Every failure is rethrown as
 * ServiceException, so callers see one unchecked exception type.
 */
package com.valdador.pwfl.shark;

import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityEntity;
import com.valdador.pwfl.workflow.activity.ActivityState;

import java.util.Date;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfProcess;

public class SharkWrapperUtils {

	public static Activity convertActivity(WfActivity act, SharkTransaction st) {
		try {
			WfProcess proc = act.container(st);
			String processId = proc.key(st);
			String activityId = act.key(st);
			// The definition is looked up by process and activity key, and its id, not the runtime
			// activity key, becomes activityDefinitionId.
			org.enhydra.shark.xpdl.elements.Activity def = SharkFunctions
					.getActivityDefinition(st, processId, activityId);
			String activityDefinitionId = def.getId();
			String description = act.description(st);
			String name = act.name(st);
			String state = act.state(st);

			Date started = getActivityStartedTime(st, processId, activityId);
			Date created = getActivityCreatedTime(st, processId, activityId);
			Date last = getActivityLastStateTime(st, act);

			ActivityEntity ae = new ActivityEntity();
			ae.setActivityDefinitionId(activityDefinitionId);
			ae.setActivityId(activityId);
			ae.setDescription(description);
			ae.setLastStateTime(last);
			ae.setCreatedTime(created);
			ae.setStartedTime(started);
			ae.setName(name);
			ae.setProcessId(processId);
			// The Shark state string is mapped to the ActivityState enum.
			ae.setState(ActivityState.getState(state));
			return ae;
		} catch (Exception e) {
			throw new ServiceException(e);
		}
	}

	public static Date getActivityLastStateTime(SharkTransaction st,
			WfActivity act) {
		try {
			// Copies the Shark timestamp into a new Date via its millisecond value.
			return new Date(act.last_state_time(st).getTime());
		} catch (BaseException e) {
			throw new ServiceException(e);
		}
	}

	public static Date getActivityCreatedTime(SharkTransaction st,
			String processId, String activityId) {
		try {
			// Created and started times come from the Shark admin interface as millisecond values
			// wrapped in a Date.
			return new Date(Shark.getInstance().getAdminInterface()
					.getAdminMisc()
					.getActivityCreatedTime(st, processId, activityId));
		} catch (BaseException e) {
			throw new ServiceException(e);
		}
	}

	public static Date getActivityStartedTime(SharkTransaction st,
			String processId, String activityId) {
		try {
			return new Date(Shark.getInstance().getAdminInterface()
					.getAdminMisc()
					.getActivityStartedTime(st, processId, activityId));
		} catch (BaseException e) {
			throw new ServiceException(e);
		}
	}

}
