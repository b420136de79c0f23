/*
 * Extends a workflow participant with a list of child activity-type entries, so one object carries
 * a participant and the items nested under it.
 */
package com.valdador.pwfl.web.dto.userdeactivation;

import com.valdador.pwfl.workflow.assignment.WfParticipant;

import java.util.List;

public class ParticipantDto extends WfParticipant {

	private List<ActivityTypeDto> children;
	
	public ParticipantDto() {}
	
	/**
	 * Copies only the id and name of the given participant, and leaves children null until the
	 * setter is called.
	 */
	public ParticipantDto(WfParticipant wfParticipant) {
		super(wfParticipant.getId(), wfParticipant.getName());
	}

	public List<ActivityTypeDto> getChildren() {
		return children;
	}

	public void setChildren(List<ActivityTypeDto> children) {
		this.children = children;
	}
}
