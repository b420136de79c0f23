package com.valdador.pwfl.api.workflow.process.map.transition.condition;

/**
 * How the conditions of a condition group combine.
 */
public enum ConditionJoinType {
	AND,
	OR
}
