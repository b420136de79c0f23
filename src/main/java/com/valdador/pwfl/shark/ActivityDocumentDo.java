/*
 * Holds one file-to-activity link with the engine's string ids and, once they are set, the numeric
 * row ids of the process and activity. executeInsert writes the numeric ids (procId, actId) and
 * not the strings, so the setters for those ids come before the insert.
 */
package com.valdador.pwfl.shark;

import com.lutris.appserver.server.sql.CoreDO;
import com.lutris.appserver.server.sql.DatabaseManagerException;
import com.lutris.appserver.server.sql.ObjectIdException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

/**
 * A link of a file to a process activity made inside an engine transaction: it is kept in the
 * transaction until the commit writes it as a row of pm_activity_document (the table of
 * {@link com.valdador.pwfl.workflow.activity.ActivityDocument}). A blank activity id links the
 * file to the process alone.
 */
public class ActivityDocumentDo extends CoreDO {

	private final String processId;
	private final String activityId;
	private final Long userId;
	private Long fileId;
	private Long fileVersionId;
	private final Date date;
	private final boolean addedHere;
	/**
	 * Row ids of the process and activity, given after construction through setProcId and
	 * setActId; whichever is still null when the insert runs is written as SQL NULL.
	 */
	private Long procId;
	private Long actId;

	public ActivityDocumentDo(String processId, String activityId, Long userId, Long fileId, Long fileVersionId,
			Date date, boolean addedHere) throws ObjectIdException, DatabaseManagerException {
		this.processId = processId;
		this.activityId = activityId;
		this.userId = userId;
		this.fileId = fileId;
		this.fileVersionId = fileVersionId;
		this.date = date;
		this.addedHere = addedHere;
	}

	@Override
	protected boolean isDatabaseRow() {
		return true;
	}

	@Override
	protected void executeInsert(Connection connection) throws SQLException {
		PreparedStatement ps = connection.prepareStatement("insert into pm_activity_document"
				+ " (process, activity, userid, fileid, fileversionid, date, addedhere) values (?, ?, ?, ?, ?, ?, ?)");
		try {
			// Types.BIGINT lets a null id be bound as SQL NULL, for procId, actId, userId, fileId
			// and fileVersionId alike.
			ps.setObject(1, procId, Types.BIGINT);
			ps.setObject(2, actId, Types.BIGINT);
			ps.setObject(3, userId, Types.BIGINT);
			ps.setObject(4, fileId, Types.BIGINT);
			ps.setObject(5, fileVersionId, Types.BIGINT);
			// A null date is stored as NULL; otherwise the millisecond value of the Date becomes
			// the timestamp.
			ps.setTimestamp(6, date == null ? null : new Timestamp(date.getTime()));
			ps.setBoolean(7, addedHere);
			ps.executeUpdate();
		} finally {
			// Closes the statement also when executeUpdate throws.
			ps.close();
		}
	}

	public String getActivityId() {
		return activityId;
	}

	public Long getUserId() {
		return userId;
	}

	public Long getFileId() {
		return fileId;
	}

	public void setFileId(Long fileId) {
		this.fileId = fileId;
	}

	public Long getFileVersionId() {
		return fileVersionId;
	}

	public void setFileVersionId(Long fileVersionId) {
		this.fileVersionId = fileVersionId;
	}

	public Date getDate() {
		return date;
	}

	public void setProcId(Long procId) {
		this.procId = procId;
	}

	public void setActId(Long actId) {
		this.actId = actId;
	}
}
