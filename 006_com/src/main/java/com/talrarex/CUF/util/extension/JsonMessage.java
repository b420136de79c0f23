package com.talrarex.CUF.util.extension;

import lombok.Data;

/**
 * Reply body of the CUF servlets, written as JSON (Gson or Jackson): status 0 for success and -1
 * for failure, the payload in data, and the error text in errorMsg.
 */
@Data
public class JsonMessage {

	private int status;

	private boolean success = true;

	private Object data;

	private String errorMsg;

	private String message;
}
