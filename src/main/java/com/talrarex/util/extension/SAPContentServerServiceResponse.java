package com.talrarex.util.extension;

/**
 * Answer of a SAP Content Server web service call: whether the call was accepted and a message
 * for the caller.
 */
public class SAPContentServerServiceResponse {
	private boolean success;
	private String message;

	public SAPContentServerServiceResponse() {
	}

	public SAPContentServerServiceResponse(boolean success, String message) {
		this.success = success;
		this.message = message;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
