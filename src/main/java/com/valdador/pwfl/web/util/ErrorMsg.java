package com.valdador.pwfl.web.util;

/**
 * The error object handed to a JSONP callback in place of a failed response: the body of that
 * response and its HTTP status.
 */
public class ErrorMsg {

	private String errorMsg;
	private int status;

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
