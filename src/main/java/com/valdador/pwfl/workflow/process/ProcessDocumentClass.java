package com.valdador.pwfl.workflow.process;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * The assignment of a document class to a process type: documents of the class may be added to
 * processes of the type (when the type's document class choice is "selected").
 */
@Entity
@Table(name = "pm_process_docclasses")
public class ProcessDocumentClass {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    @Column(name = "processdefid", length = 90, nullable = false)
    private String processDefId;

    /** The id of the document class (pm_docclasses). */
    @Column(name = "docclassid", nullable = false)
    private Long docClassId;

    public Long getId() {
        return id;
    }

    public String getProcessDefId() {
        return processDefId;
    }

    public void setProcessDefId(String processDefId) {
        this.processDefId = processDefId;
    }

    public Long getDocClassId() {
        return docClassId;
    }

    public void setDocClassId(Long docClassId) {
        this.docClassId = docClassId;
    }
}
