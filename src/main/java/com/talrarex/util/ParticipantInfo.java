package com.talrarex.util;

import lombok.Getter;
import lombok.Setter;

/**
 * A participant of a process definition: its name as shown and its id.
 */
@Getter
@Setter
public class ParticipantInfo {
	private String m_sParticipantName;
	private String m_sParticipantId;

	public ParticipantInfo(String participantName, String participantId) {
		this.m_sParticipantName = participantName;
		this.m_sParticipantId = participantId;
	}
}
