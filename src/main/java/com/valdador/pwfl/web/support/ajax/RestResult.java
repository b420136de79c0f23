package com.valdador.pwfl.web.support.ajax;

/**
 * Answer of a REST call that returns no data of its own: whether it succeeded and, mostly on
 * failure, the message to show.
 */
public class RestResult {

	private boolean success;
	private String message;

	public RestResult() {
	}

	public RestResult(boolean success) {
		this(success, null);
	}

	public RestResult(boolean success, String message) {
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
