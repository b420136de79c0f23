package com.valdador.pwfl.api.workflow.process.map.transition.condition;

/**
 * Comparison of a variable with a value in a transition condition.
 */
public enum Operator {
	EQUALS,
	NOT_EQUALS,
	GREATER_THAN,
	GREATER_THAN_OR_EQUALS,
	LESS_THAN,
	LESS_THAN_OR_EQUALS,
	CONTAINS
}
