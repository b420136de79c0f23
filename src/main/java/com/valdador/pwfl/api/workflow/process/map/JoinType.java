package com.valdador.pwfl.api.workflow.process.map;

/**
 * How an activity of the process map joins its incoming transitions (XPDL Join Type).
 */
public enum JoinType {
	/** Continue after any one incoming transition (exclusive). */
	XOR,
	/** Continue only after all incoming transitions (parallel). */
	AND
}
