package com.valdador.pwfl.archive.exception;

/**
 * Thrown when the device has less free space than its limit asks for.
 */
public class NotEnoughSpaceOnDeviceException extends Exception {

	private static final long serialVersionUID = 1L;

	public NotEnoughSpaceOnDeviceException(String message) {
		super(message);
	}
}
