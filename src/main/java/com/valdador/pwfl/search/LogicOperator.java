package com.valdador.pwfl.search;

/**
 * How the filters of a group are joined: all must hold (AND) or any one (OR).
 */
public enum LogicOperator {
	AND, OR
}
