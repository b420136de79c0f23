package com.talrarex.database;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A delegation (substitution): from start to finish date (epoch milliseconds) the tasks of user
 * sUser in process definition sProcesId for participant sParticipantId go to sDelegatedUser.
 * ParentId is 0 for a delegation entered by hand, else the id of the delegation it derives from.
 * The property names are those the queries use (HQL "sUser", "ParentId").
 */
@Entity
@Table(name = "pm_userdelegations")
@Access(AccessType.FIELD)
public class UserDelegationsTable {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	@Column(name = "parentid")
	private Long ParentId;
	@Column(name = "procesid")
	private String sProcesId;
	@Column(name = "participantid")
	private String sParticipantId;
	@Column(name = "username")
	private String sUser;
	@Column(name = "delegateduser")
	private String sDelegatedUser;
	@Column(name = "startdate")
	private long lStartDate;
	@Column(name = "finishdate")
	private long lFinishDate;
	@Column(name = "active")
	private String sActive;

	public UserDelegationsTable() {
	}

	public UserDelegationsTable(Long parentId, String procesId, String participantId, String user,
			String delegatedUser, long startDate, long finishDate, String active) {
		this.ParentId = parentId;
		this.sProcesId = procesId;
		this.sParticipantId = participantId;
		this.sUser = user;
		this.sDelegatedUser = delegatedUser;
		this.lStartDate = startDate;
		this.lFinishDate = finishDate;
		this.sActive = active;
	}

	/** Whether the delegation is switched on and the given moment lies between start and finish. */
	public boolean isInForce(long time) {
		return "TRUE".equalsIgnoreCase(sActive) && lStartDate <= time && time <= lFinishDate;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getParentId() {
		return ParentId;
	}

	public void setParentId(Long parentId) {
		this.ParentId = parentId;
	}

	public String getSProcesId() {
		return sProcesId;
	}

	public void setSProcesId(String procesId) {
		this.sProcesId = procesId;
	}

	public String getSParticipantId() {
		return sParticipantId;
	}

	public void setSParticipantId(String participantId) {
		this.sParticipantId = participantId;
	}

	public String getSUser() {
		return sUser;
	}

	public void setSUser(String user) {
		this.sUser = user;
	}

	public String getSDelegatedUser() {
		return sDelegatedUser;
	}

	public void setSDelegatedUser(String delegatedUser) {
		this.sDelegatedUser = delegatedUser;
	}

	public long getLStartDate() {
		return lStartDate;
	}

	public void setLStartDate(long startDate) {
		this.lStartDate = startDate;
	}

	public long getLFinishDate() {
		return lFinishDate;
	}

	public void setLFinishDate(long finishDate) {
		this.lFinishDate = finishDate;
	}

	public String getSActive() {
		return sActive;
	}

	public void setSActive(String active) {
		this.sActive = active;
	}
}
