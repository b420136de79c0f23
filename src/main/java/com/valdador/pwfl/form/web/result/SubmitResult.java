package com.valdador.pwfl.form.web.result;

import lombok.Data;

/** The answer of a form request: whether it succeeded and the message to show. */
@Data
public class SubmitResult {
	private boolean success;
	private String message;
}
