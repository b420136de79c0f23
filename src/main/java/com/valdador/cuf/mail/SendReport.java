package com.valdador.cuf.mail;

import java.util.ArrayList;
import java.util.List;

/**
 * Outcome of sending one mail: the direct addresses it went to and those it could not be sent to.
 */
public class SendReport {

	private final List<String> successfulEmails = new ArrayList<String>();

	private final List<String> failedEmails = new ArrayList<String>();

	public List<String> getSuccessfulEmails() {
		return successfulEmails;
	}

	public List<String> getFailedEmails() {
		return failedEmails;
	}

	/** True when no address failed. */
	public boolean isSuccess() {
		return failedEmails.isEmpty();
	}
}
