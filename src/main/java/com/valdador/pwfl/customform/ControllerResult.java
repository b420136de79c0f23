package com.valdador.pwfl.customform;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * What a controller's action did: whether it succeeded, and the message that tells why not.
 */
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class ControllerResult {

	private boolean success;

	private String message;

	public ControllerResult(boolean success) {
		this.success = success;
	}
}
