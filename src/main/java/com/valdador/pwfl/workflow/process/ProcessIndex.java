package com.valdador.pwfl.workflow.process;

/**
 * An index of a process type: a process variable whose value is kept in a column of the type's
 * index table (pm_idx_&lt;processDefId&gt;, one row per process), so that processes can be found by
 * it. {@link #getId()} is the column's (and the variable's) name.
 */
public class ProcessIndex {

    /** The index's column in the index table, the same as the process variable's id. */
    private String id;

    private String name;

    private IndexType type = IndexType.STRING;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public IndexType getType() {
        return type;
    }

    public void setType(IndexType type) {
        this.type = type;
    }
}
