package com.valdador.pwfl.web.util;

/**
 * Answer of an ajax call: status 0 and success when it went through, status -1 and an error
 * message when it failed; data carries whatever the call returns.
 */
public class JsonMessage {

	public static final int STATUS_OK = 0;
	public static final int STATUS_ERROR = -1;

	private int status = STATUS_OK;
	private boolean success = true;
	private String errorMsg;
	private String message;
	private Object data;

	public JsonMessage() {
	}

	public JsonMessage(boolean success, String errorMsg) {
		setSuccess(success);
		this.errorMsg = errorMsg;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
		this.success = status >= STATUS_OK;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
		this.status = success ? STATUS_OK : STATUS_ERROR;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}
}
