package com.valdador.cuf.archive.verification.model;

/**
 * Outcome of a document verification: valid, or not valid with a message that lists every
 * condition not met.
 */
public class VerificationResult {

	/** The result of a verification whose conditions are all met. */
	public static final VerificationResult SUCCESS = new VerificationResult();

	private final boolean valid;

	private final String message;

	private VerificationResult() {
		this.valid = true;
		this.message = null;
	}

	/** A failed verification with the message shown to the user. */
	public VerificationResult(String message) {
		this.valid = false;
		this.message = message;
	}

	public boolean isValid() {
		return valid;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return valid ? "VerificationResult[valid]" : "VerificationResult[not valid: " + message + "]";
	}
}
