package com.valdador.pwfl.upgrade;

/**
 * Stored by name in the type column of the upgrade status table, so renaming a constant breaks
 * reading existing rows.
 */
public enum OperationType {
    /**
     * Wymagana do wykonania
     */
    REQUIRED,
    /**
     * Nie wymagana do wykonania
     */
    NOT_REQUIRED,
    /**
     * Operacja wykonywana przez system
     */
    SYSTEM
}
