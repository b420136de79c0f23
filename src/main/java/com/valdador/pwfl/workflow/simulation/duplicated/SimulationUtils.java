package com.valdador.pwfl.workflow.simulation.duplicated;

/**
 * Whether this program runs as a process simulation (a copy of the program that plays processes through
 * without touching the real ones): the system property {@code pwfl.simulation} set to true.
 */
public final class SimulationUtils {

	public static final String SIMULATION_PROPERTY = "pwfl.simulation";

	private SimulationUtils() {
	}

	public static boolean isInSimulation() {
		return Boolean.getBoolean(SIMULATION_PROPERTY);
	}

	/** Stops code that only a simulation may run. */
	public static void assertIsInSimulation() {
		if (!isInSimulation()) {
			throw new IllegalStateException("Not in a simulation (system property " + SIMULATION_PROPERTY + ")");
		}
	}
}
