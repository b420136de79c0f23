/*
 * Represents one audited action: the user, address, thread, type and category, start and stop
 * times, success flag and parameters. A caller calls start and stop around the work to record
 * elapsed wall-clock milliseconds. log copies every field into the log4j MDC and writes one
 * summary line to three loggers: all audits, the category, and the type. It then clears the MDC.
 * Each log call draws a fresh id from a database sequence.
 */
package com.valdador.pwfl.audit;

import com.valdador.pwfl.audit.form.AuditHandler;
import com.valdador.pwfl.audit.util.AuditCategories;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.database.NativeSqlUtils;
import com.valdador.pwfl.database.sequence.SequenceUtils;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;

public class Audit implements AuditHandler {

	private long id;

	private String userId;

	private String ipAddress;

	private String threadId;

	private String auditType;

	/**
	 * Epoch milliseconds from System.currentTimeMillis; 0 until start or the setter runs.
	 */
	private long auditStarted;

	private long auditStopped;

	/**
	 * stopped minus started, set by stop; e.g. started 1000 and stopped 1250 gives 250.
	 */
	private long auditDuration;

	private boolean auditSuccess;
	
	private String auditParams;
	
	/**
	 * Has no setter, so only the two-argument constructor and changeAuditType assign it; the
	 * no-argument constructor leaves it null.
	 */
	private String auditCategory;
	
	
	/**
	 * Strings become empty and times zero; the Long(0) values unbox to long 0. auditParams and
	 * auditCategory stay null.
	 */
	public Audit() {
		this.userId = "";
		this.ipAddress = "";
		this.threadId = "";
		this.auditType = "";
		this.auditStarted = new Long(0);
		this.auditStopped = new Long(0);
		this.auditDuration = new Long(0);
		this.auditSuccess = false;
	}
	
	/**
	 * The category is looked up from the type so the two stay paired. ipAddress, threadId and
	 * auditParams stay null; log turns those into empty strings.
	 */
	public Audit(String userId, AuditTypes auditType) {
		this.userId = userId;
		this.auditType = auditType.toString();
		this.auditCategory = AuditCategories.getCategoryNameForAudit(auditType);
	}
	
	public long getId() {
		return this.id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getUserId() {
		return this.userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getIpAddress() {
		return this.ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getThreadId() {
		return this.threadId;
	}

	public void setThreadId(String threadId) {
		this.threadId = threadId;
	}

	public String getAuditType() {
		return this.auditType;
	}

	public void setAuditType(String auditType) {
		this.auditType = auditType;
	}

	public long getAuditStarted() {
		return this.auditStarted;
	}

	public void setAuditStarted(long auditStarted) {
		this.auditStarted = auditStarted;
	}

	public long getAuditStopped() {
		return this.auditStopped;
	}

	public void setAuditStopped(long auditStopped) {
		this.auditStopped = auditStopped;
	}

	public long getAuditDuration() {
		return this.auditDuration;
	}

	public void setAuditDuration(long auditDuration) {
		this.auditDuration = auditDuration;
	}

	public boolean isAuditSuccess() {
		return this.auditSuccess;
	}

	public void setAuditSuccess(boolean auditSuccess) {
		this.auditSuccess = auditSuccess;
	}

	public String getAuditParams() {
		return this.auditParams;
	}

	public void setAuditParams(String auditParams) {
		this.auditParams = auditParams;
	}
	
	/**
	 * Use this rather than setAuditType, which replaces only the type string and leaves the old
	 * category in place.
	 */
	public void changeAuditType(AuditTypes auditType) {
		this.auditType = auditType.toString();
		this.auditCategory = AuditCategories.getCategoryNameForAudit(auditType);
	}

	public void start() {
		this.auditStarted = System.currentTimeMillis();
	}

	/**
	 * If start was never called, auditStarted is 0, so the duration equals the current epoch time.
	 */
	public void stop() {
		this.auditStopped = System.currentTimeMillis();
		this.auditDuration = this.auditStopped - this.auditStarted;
	}
	
	public void log() {
		// The id comes from the sequence at log time, not from the id field, so two log calls on
		// one object get two different ids.
		MDC.put("auditId", getAuditId());
		MDC.put("userId", this.userId);
		// Only ipAddress, threadId and auditParams get a null guard; userId, category and type go
		// in as they are.
		MDC.put("ipAddress", this.ipAddress == null ? "" : this.ipAddress);
		MDC.put("threadId", this.threadId == null ? "" : this.threadId);
		MDC.put("auditCategory", this.auditCategory);
		MDC.put("auditType", this.auditType);
		MDC.put("auditStarted",	this.auditStarted);
		MDC.put("auditStopped",	this.auditStopped);
		MDC.put("auditDuration", this.auditDuration);
		MDC.put("auditSuccess",	NativeSqlUtils.getBooleanValue(this.auditSuccess));
		MDC.put("auditParams", this.auditParams == null ? "" : this.auditParams);
		
		// The logger names are "AUDIT." plus a name, so log4j configuration can route each level
		// separately. concat throws if auditCategory or auditType is null, for example after the
		// no-argument constructor.
		Logger allAuditLog = Logger.getLogger("AUDIT.".concat(AuditTypes.AUDIT_ALL.toString()));
		Logger categoryAuditLog = Logger.getLogger("AUDIT.".concat(this.auditCategory));
		Logger actionAuditLog = Logger.getLogger("AUDIT.".concat(this.auditType));
		
		// Message is the type, the duration with "ms", and the success flag, e.g. "X, Czas
		// trwania: 250 ms, Sukces: true".
		String logMsg = auditType
			.concat(", Czas trwania: ").concat(String.valueOf(this.auditDuration)).concat(" ms");
		logMsg = logMsg.concat(", Sukces: ").concat(String.valueOf(this.auditSuccess));

		allAuditLog.info(logMsg);
		categoryAuditLog.info(logMsg);
		actionAuditLog.info(logMsg);
		
		// Removes every MDC entry on this thread, including any not put here.
		MDC.clear();
	}
	
	private long getAuditId() {
		return SequenceUtils.nextValue("pm_audits_id_seq");
	}
	
}
