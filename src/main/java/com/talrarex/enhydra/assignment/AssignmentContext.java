package com.talrarex.enhydra.assignment;

import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.administration.structure.Role;

import org.enhydra.shark.api.SharkTransaction;

/**
 * What the assignment resolvers get for one new activity: the engine transaction, the process and
 * activity instance ids, and the role (participant) that performs the activity. The definition ids
 * are read from the engine when first asked for.
 */
public class AssignmentContext {

	private final SharkTransaction transaction;
	private final String processId;
	private final String activityId;
	private final Role role;
	private String processDefinitionId;
	private String activityDefinitionId;

	public AssignmentContext(SharkTransaction transaction, String processId, String activityId, Role role) {
		this.transaction = transaction;
		this.processId = processId;
		this.activityId = activityId;
		this.role = role;
	}

	public SharkTransaction getTransaction() {
		return transaction;
	}

	public String getProcessId() {
		return processId;
	}

	public String getActivityId() {
		return activityId;
	}

	/** The performer role of the activity, or null when the participant is no role of the structure. */
	public Role getRole() {
		return role;
	}

	public String getProcessDefinitionId() {
		if (processDefinitionId == null) {
			processDefinitionId = SharkFunctions.getProcessDefId(transaction, processId);
		}
		return processDefinitionId;
	}

	public String getActivityDefinitionId() {
		if (activityDefinitionId == null) {
			activityDefinitionId = SharkFunctions.getActivityDefId(transaction, processId, activityId);
		}
		return activityDefinitionId;
	}

	@Override
	public String toString() {
		return "process " + processId + ", activity " + activityId
				+ (role != null ? ", role " + role.getRoleId() : ", no role");
	}
}
