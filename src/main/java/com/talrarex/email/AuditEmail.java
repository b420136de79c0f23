package com.talrarex.email;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Audit trail of the mails a process sends: for each sending, when it started and ended, the
 * process definition and instance, the recipients, the subject, and whether it succeeded (with the
 * error when not). Entries go to the log category of this class.
 */
public class AuditEmail {

	private static final Logger audit = Logger.getLogger(AuditEmail.class);

	private String processId;

	private String processInstanceId;

	private String processInstanceName;

	public void setProcessId(String processId) {
		this.processId = processId;
	}

	public void setProcessInstanceId(String processInstanceId) {
		this.processInstanceId = processInstanceId;
	}

	public void setProcessInstanceName(String processInstanceName) {
		this.processInstanceName = processInstanceName;
	}

	public String getProcessId() {
		return processId;
	}

	public String getProcessInstanceId() {
		return processInstanceId;
	}

	public String getProcessInstanceName() {
		return processInstanceName;
	}

	/** Records one sending to one recipient. */
	public String logAudit(Date sendingStarted, boolean success, String recipient, String subject, String error) {
		return logAudit(sendingStarted, success, new String[] { recipient }, subject, error);
	}

	/** Records one sending to the recipients; gives back the entry written. */
	public String logAudit(Date sendingStarted, boolean success, String[] recipients, String subject, String error) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String entry = (success ? "SENT" : "NOT SENT") + " started=" + (sendingStarted == null ? "" : f.format(sendingStarted))
				+ " ended=" + f.format(new Date()) + " process=" + processId + " instance=" + processInstanceId + " ("
				+ processInstanceName + ") to=" + Arrays.toString(recipients) + " subject=" + subject
				+ (success ? "" : " error=" + error);
		if (success) {
			audit.info(entry);
		} else {
			audit.warn(entry);
		}
		return entry;
	}
}
