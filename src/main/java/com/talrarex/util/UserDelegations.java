package com.talrarex.util;

import lombok.Getter;
import lombok.Setter;

/**
 * One row of the delegation list: the delegation's id, the process and participant it covers (ids
 * and names as shown), who delegates to whom (logins and real names), the period as shown ("*"
 * for an open end), the logged-in user and whether that user may edit the row.
 */
@Getter
@Setter
public class UserDelegations {
	private Long id;
	private String sProcesId;
	private String sProcesName;
	private String sParticipantId;
	private String sParticipantName;
	private String sUser;
	private String sDelegatedUser;
	private String sStartDate;
	private String sFinishDate;
	private String sLoggedUser;
	private boolean bIsAdmin;
	private String sRealUserName;
	private String sDelegatedRealUserName;

	public UserDelegations(Long id, String procesId, String procesName, String participantId, String participantName,
			String user, String delegatedUser, String startDate, String finishDate) {
		this.id = id;
		this.sProcesId = procesId;
		this.sProcesName = procesName;
		this.sParticipantId = participantId;
		this.sParticipantName = participantName;
		this.sUser = user;
		this.sDelegatedUser = delegatedUser;
		this.sStartDate = startDate;
		this.sFinishDate = finishDate;
	}

	public String getsRealUserName() {
		return sRealUserName;
	}

	public void setsRealUserName(String sRealUserName) {
		this.sRealUserName = sRealUserName;
	}

	public String getsDelegatedRealUserName() {
		return sDelegatedRealUserName;
	}

	public void setsDelegatedRealUserName(String sDelegatedRealUserName) {
		this.sDelegatedRealUserName = sDelegatedRealUserName;
	}
}
