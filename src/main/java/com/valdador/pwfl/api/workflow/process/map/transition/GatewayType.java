package com.valdador.pwfl.api.workflow.process.map.transition;

/**
 * Kind of gateway splitting the flow of the process map.
 */
public enum GatewayType {
	/** Exactly one outgoing transition is taken. */
	XOR,
	/** All outgoing transitions are taken in parallel. */
	AND
}
