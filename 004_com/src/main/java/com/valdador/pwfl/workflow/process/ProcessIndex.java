package com.valdador.pwfl.workflow.process;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * An index of a process type: a process variable whose value is kept in a column of the type's
 * index table (pm_idx_&lt;processDefId&gt;, one row per process), so that processes can be found by
 * it. {@link #getId()} is the column's (and the variable's) name.
 */
@Entity
@Table(name = "pm_process_indexes")
public class ProcessIndex {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "oid")
    private Long objectId;

    @Column(name = "processdefid", length = 90, nullable = false)
    private String processDefId;

    /** The index's column in the index table, the same as the process variable's id. */
    @Column(name = "indexid", length = 90, nullable = false)
    private String id;

    @Column(name = "name", length = 254)
    private String name;

    @Enumerated(EnumType.STRING)
    @Column(name = "type", length = 20, nullable = false)
    private IndexType type = IndexType.STRING;

    public Long getObjectId() {
        return objectId;
    }

    public String getProcessDefId() {
        return processDefId;
    }

    public void setProcessDefId(String processDefId) {
        this.processDefId = processDefId;
    }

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
