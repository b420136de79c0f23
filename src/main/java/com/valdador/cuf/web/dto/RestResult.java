package com.valdador.cuf.web.dto;

/**
 * The answer of a REST call of the CUF controllers, under the name they import: the program's
 * {@link com.valdador.pwfl.web.support.ajax.RestResult}.
 */
public class RestResult extends com.valdador.pwfl.web.support.ajax.RestResult {

	public RestResult() {
	}

	public RestResult(boolean success) {
		super(success);
	}

	public RestResult(boolean success, String message) {
		super(success, message);
	}
}
