package com.valdador.pwfl.administration.user;

import java.util.List;
import java.util.Objects;

/**
 * One process type in a user deactivation, with its participants whose activities get new assignees.
 */
public class DeactivationProcess {

	private final String name;
	private final String processDefId;
	private final String description;
	private final String packageId;
	private final List<DeactivationParticipant> participants;

	public DeactivationProcess(String name, String processDefId, String description, String packageId,
			List<DeactivationParticipant> participants) {
		this.name = name;
		this.processDefId = processDefId;
		this.description = description;
		this.packageId = packageId;
		this.participants = participants;
	}

	/** The process of the list with the same process definition id as the given one; null when none. */
	public static DeactivationProcess find(DeactivationProcess process, List<DeactivationProcess> processes) {
		return processes.stream()
				.filter(p -> Objects.equals(p.getProcessDefId(), process.getProcessDefId()))
				.findFirst().orElse(null);
	}

	public String getName() { return name; }

	public String getProcessDefId() { return processDefId; }

	public String getDescription() { return description; }

	public String getPackageId() { return packageId; }

	public List<DeactivationParticipant> getParticipants() { return participants; }
}
