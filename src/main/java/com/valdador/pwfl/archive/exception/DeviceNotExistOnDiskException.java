package com.valdador.pwfl.archive.exception;

/**
 * Thrown when the device's directory does not exist on disk.
 */
public class DeviceNotExistOnDiskException extends Exception {

	private static final long serialVersionUID = 1L;

	public DeviceNotExistOnDiskException(String message) {
		super(message);
	}
}
