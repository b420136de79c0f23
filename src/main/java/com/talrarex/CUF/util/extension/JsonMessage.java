package com.talrarex.CUF.util.extension;

/**
 * Reply body of the CUF servlets, written as JSON (Gson or Jackson): status 0 for success and -1
 * for failure, the payload in data, and the error text in errorMsg.
 */
public class JsonMessage {

	private int status;

	private boolean success = true;

	private Object data;

	private String errorMsg;

	private String message;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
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
}
