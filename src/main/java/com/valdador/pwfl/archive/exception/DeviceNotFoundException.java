package com.valdador.pwfl.archive.exception;

/**
 * Thrown when no device has the name asked for.
 */
public class DeviceNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public DeviceNotFoundException(String message) {
		super(message);
	}
}
