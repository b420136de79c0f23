package com.valdador.pwfl.workflow.process;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A process definition the engine has loaded from an XPDL package: a row of its
 * processdefinitions table. Read only; the engine writes it.
 */
@Entity
@Table(name = "processdefinitions")
@org.hibernate.annotations.Immutable
public class ProcessDefinition {

    @Id
    @Column(name = "oid")
    private Long objectId;

    /** The engine's name of the definition's process manager: packageId#version#processDefinitionId. */
    @Column(name = "name", length = 200)
    private String name;

    /** The name the XPDL process gives itself. */
    @Column(name = "processdefinitionname", length = 254)
    private String processDefinitionName;

    @Column(name = "packageid", length = 90)
    private String packageId;

    @Column(name = "processdefinitionid", length = 90)
    private String processDefinitionId;

    @Column(name = "processdefinitionversion", length = 20)
    private String processDefinitionVersion;

    /** 0 when processes of the definition may be started, 1 when the definition is disabled. */
    @Column(name = "state")
    private Integer state;

    protected ProcessDefinition() {
    }

    /**
     * A definition known from its XPDL package only (not a row of the engine's table).
     */
    public ProcessDefinition(String packageId, String processDefinitionId, String processDefinitionName, String processDefinitionVersion) {
        this.packageId = packageId;
        this.processDefinitionId = processDefinitionId;
        this.processDefinitionName = processDefinitionName;
        this.processDefinitionVersion = processDefinitionVersion;
        this.name = packageId + "#" + processDefinitionVersion + "#" + processDefinitionId;
    }

    public Long getObjectId() {
        return objectId;
    }

    public String getName() {
        return name;
    }

    public String getProcessDefinitionName() {
        return processDefinitionName;
    }

    public String getPackageId() {
        return packageId;
    }

    public String getProcessDefinitionId() {
        return processDefinitionId;
    }

    public String getProcessDefinitionVersion() {
        return processDefinitionVersion;
    }

    public Integer getState() {
        return state;
    }
}
