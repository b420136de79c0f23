package com.valdador.pwfl.workflow.process;

/**
 * Type of a process index: the type of its column in the process type's index table
 * (pm_idx_&lt;processDefId&gt;) and of the value a finder reads from it.
 */
public enum IndexType {
    STRING, INTEGER, DOUBLE, DATE
}
