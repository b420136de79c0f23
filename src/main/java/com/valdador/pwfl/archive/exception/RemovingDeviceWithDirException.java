package com.valdador.pwfl.archive.exception;

/**
 * Thrown when a device that directories still use cannot be removed.
 */
public class RemovingDeviceWithDirException extends Exception {

	private static final long serialVersionUID = 1L;

	public RemovingDeviceWithDirException(String message) {
		super(message);
	}
}
