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
 * SUser in process definition SProcesId for participant SParticipantId go to SDelegatedUser.
 * ParentId is 0 for a delegation entered by hand, else the id of the delegation it derives from.
 * The property names are those the queries use (HQL "SUser", "ParentId").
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
	private String SProcesId;
	@Column(name = "participantid")
	private String SParticipantId;
	@Column(name = "username")
	private String SUser;
	@Column(name = "delegateduser")
	private String SDelegatedUser;
	@Column(name = "startdate")
	private long LStartDate;
	@Column(name = "finishdate")
	private long LFinishDate;
	@Column(name = "active")
	private String SActive;

	/*
	 * The same columns under the lower-case property names that other queries of the program use
	 * ("delete from UserDelegationsTable where sUser = …"); read-only, for queries only.
	 */
	@Column(name = "procesid", insertable = false, updatable = false)
	private String sProcesId;
	@Column(name = "username", insertable = false, updatable = false)
	private String sUser;
	@Column(name = "delegateduser", insertable = false, updatable = false)
	private String sDelegatedUser;
	@Column(name = "startdate", insertable = false, updatable = false)
	private Long lStartDate;
	@Column(name = "finishdate", insertable = false, updatable = false)
	private Long lFinishDate;
	@Column(name = "active", insertable = false, updatable = false)
	private String sActive;

	public UserDelegationsTable() {
	}

	public UserDelegationsTable(Long parentId, String procesId, String participantId, String user,
			String delegatedUser, long startDate, long finishDate, String active) {
		this.ParentId = parentId;
		this.SProcesId = procesId;
		this.SParticipantId = participantId;
		this.SUser = user;
		this.SDelegatedUser = delegatedUser;
		this.LStartDate = startDate;
		this.LFinishDate = finishDate;
		this.SActive = active;
	}

	/**
	 * Whether the delegation is switched on and the given moment lies between start and finish (a
	 * start or finish of 0 leaves that end open).
	 */
	public boolean isInForce(long time) {
		return "TRUE".equalsIgnoreCase(SActive) && (LStartDate == 0 || LStartDate <= time)
				&& (LFinishDate == 0 || time <= LFinishDate);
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
		return SProcesId;
	}

	public void setSProcesId(String procesId) {
		this.SProcesId = procesId;
	}

	public String getSParticipantId() {
		return SParticipantId;
	}

	public void setSParticipantId(String participantId) {
		this.SParticipantId = participantId;
	}

	public String getSUser() {
		return SUser;
	}

	public void setSUser(String user) {
		this.SUser = user;
	}

	public String getSDelegatedUser() {
		return SDelegatedUser;
	}

	public void setSDelegatedUser(String delegatedUser) {
		this.SDelegatedUser = delegatedUser;
	}

	public long getLStartDate() {
		return LStartDate;
	}

	public void setLStartDate(long startDate) {
		this.LStartDate = startDate;
	}

	public long getLFinishDate() {
		return LFinishDate;
	}

	public void setLFinishDate(long finishDate) {
		this.LFinishDate = finishDate;
	}

	public String getSActive() {
		return SActive;
	}

	public void setSActive(String active) {
		this.SActive = active;
	}
}
