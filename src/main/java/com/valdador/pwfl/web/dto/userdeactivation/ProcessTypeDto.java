/*
 * Carries one process type of the user deactivation form as a mutable bean and copies it, with its
 * participants and their activities, into the nested DeactivationParamDto objects. The copying
 * constructor takes only the four descriptive fields from a ProcessType, so the participant tree
 * must be set through setChildren before toParamDto has anything to copy. Each call of toParamDto
 * builds new lists from the current state of the tree.
 */
package com.valdador.pwfl.web.dto.userdeactivation;

import com.valdador.pwfl.administration.user.deactivation.DeactivationParamDto;

import com.valdador.pwfl.workflow.process.ProcessType;

import java.util.List;

/**
 * One process type in the deactivation form, with its participants (and their activities) as
 * children.
 */
public class ProcessTypeDto {

	private String name;

	private String processDefId;

	private String description;

	private String packageId;

	/**
	 * Stays null after either constructor; only setChildren fills it.
	 */
	private List<ParticipantDto> children;

	public ProcessTypeDto() {
	}

	public ProcessTypeDto(ProcessType processType) {
		this.name = processType.getName();
		this.processDefId = processType.getProcessDefId();
		this.description = processType.getDescription();
		this.packageId = processType.getPackageId();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getProcessDefId() {
		return processDefId;
	}

	public void setProcessDefId(String processDefId) {
		this.processDefId = processDefId;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPackageId() {
		return packageId;
	}

	public void setPackageId(String packageId) {
		this.packageId = packageId;
	}

	public List<ParticipantDto> getChildren() {
		return children;
	}

	public void setChildren(List<ParticipantDto> children) {
		this.children = children;
	}

	/** The same process type as plain names, participants and activities included (none when children is null). */
	public DeactivationParamDto.ProcessParamDto toParamDto() {
		List<DeactivationParamDto.ParticipantParamDto> participants = new java.util.ArrayList<>();
		if (children != null) {
			for (ParticipantDto participant : children) {
				List<DeactivationParamDto.ActivityParamDto> activities = new java.util.ArrayList<>();
				// A participant without activities is still kept, with an empty activity list; for
				// example, participant A with three activities and participant B with null
				// children give two entries holding three and zero activities.
				if (participant.getChildren() != null) {
					for (ActivityTypeDto activity : participant.getChildren()) {
						activities.add(new DeactivationParamDto.ActivityParamDto(activity.getName(), activity.getActivityDefId(),
								activity.isAssigned(), activity.isGroup(), activity.getAssignments()));
					}
				}
				// Participants keep the order of children, and activities keep the order of each
				// participant's list.
				participants.add(new DeactivationParamDto.ParticipantParamDto(participant.getId(), participant.getName(), activities));
			}
		}
		return new DeactivationParamDto.ProcessParamDto(name, processDefId, description, packageId, participants);
	}
}
