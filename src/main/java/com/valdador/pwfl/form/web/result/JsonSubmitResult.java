package com.valdador.pwfl.form.web.result;

import lombok.Data;
import lombok.EqualsAndHashCode;

/** An answer that carries a JSON definition for the screen to build (a window, a form, a menu). */
@Data
@EqualsAndHashCode(callSuper = true)
public class JsonSubmitResult extends SubmitResult {
	private String json;
}
