/*
 * Reads workflow activities and their assignees from the workflow engine, inside the engine
 * transaction that the SharkTransactional methods run under. Both public methods get that
 * transaction from the injected manager and look up the engine activity by process and activity
 * id. getActivity converts the activity into an Activity, while getAssignments walks its
 * assignments. Engine exceptions come back wrapped in ServiceException.
 */
package com.valdador.pwfl.workflow.activity.internal;

import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.shark.SharkWrapperUtils;
import com.valdador.pwfl.transaction.SharkTransactionManager;
import com.valdador.pwfl.transaction.SharkTransactional;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityEntity;
import com.valdador.pwfl.workflow.activity.ActivityService;

import java.util.ArrayList;
import java.util.List;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfmodel.WfAssignmentIterator;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service(value = "sharkActivityService")
public class SharkActivityServiceImpl extends ActivityServiceImpl implements ActivityService {

	@Autowired
	private SharkTransactionManager sharkTxManager;

	public SharkActivityServiceImpl() {
		type = ActivityEntity.class;
	}

	@Override
	@SharkTransactional
	public Activity getActivity(String processId, String activityId, String... joins) {
		SharkTransaction st = sharkTxManager.getSharkTransaction();
		return buildActivity(st, processId, activityId);
	}

	@Override
	@SharkTransactional
	public List<String> getAssignments(String processId, String activityId) {
		// The transaction comes from the manager rather than a new one, so the lookup sees the
		// same engine state as the surrounding SharkTransactional call.
		try {
			SharkTransaction st = sharkTxManager.getSharkTransaction();
			WfActivity act = SharkFunctions.getWfActivity(st, processId, activityId);
			WfAssignmentIterator iter = act.get_iterator_assignment(st);

			// The count is read once and the loop calls get_next_object exactly that many times,
			// so an activity with no assignments gives an empty list.
			int count = iter.how_many(st);
			List<String> assignments = new ArrayList<String>();
			for (int i = 0; i < count; i++) {
				WfAssignment assign = iter.get_next_object(st);
				// Each entry is the resource key of the assignment's assignee, one per assignment,
				// in iterator order.
				String resourceName = assign.assignee(st).resource_key(st);
				assignments.add(resourceName);
			}
			return assignments;
		} catch (Exception e) {
			throw new ServiceException(e);
		}
	}

	/**
	 * Shared by getActivity; any failure in the lookup or the conversion is rethrown as
	 * ServiceException.
	 */
	private Activity buildActivity(SharkTransaction st, String processId, String activityId) {
		try {
			WfActivity act = SharkFunctions.getWfActivity(st, processId, activityId);
			return SharkWrapperUtils.convertActivity(act, st);
		} catch (Exception e) {
			throw new ServiceException(e);
		}

	}

}
