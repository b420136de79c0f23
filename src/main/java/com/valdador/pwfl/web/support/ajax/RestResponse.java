package com.valdador.pwfl.web.support.ajax;

import lombok.Getter;

/** A response of the REST API: its data (none for a bare message) and a message with its level. */
@Getter
public class RestResponse<T> {

	private final T data;

	private final String message;

	private final ResponseMessageLevel level;

	public RestResponse(String message, ResponseMessageLevel level) {
		this(null, message, level);
	}

	public RestResponse(T data, String message, ResponseMessageLevel level) {
		this.data = data;
		this.message = message;
		this.level = level;
	}
}
