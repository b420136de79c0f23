package com.valdador.pwfl.workflow.simulation.duplicated.exception;

/**
 * A step of a process simulation failed.
 */
public class SimulationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public SimulationException(String message, Throwable cause) {
		super(message, cause);
	}
}
