package com.valdador.cuf.web.dto;

/**
 * The answer of a REST call of the CUF controllers: whether it succeeded, and a message (the
 * error's, when it failed).
 */
public class RestResult {

	private boolean success;
	private String message;

	public RestResult() {
	}

	public RestResult(boolean success) {
		this.success = success;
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
