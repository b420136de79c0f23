package com.valdador.pwfl.workflow.activity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A row of the engine's activitystates table: the key of an activity state and its name
 * ("open.running", "closed.completed", …). Read only; {@link ActivityState} holds the same values.
 */
@Entity
@Table(name = "activitystates")
@org.hibernate.annotations.Immutable
public class ActivityStateEntity {

    @Id
    @Column(name = "oid")
    private Long objectId;

    @Column(name = "keyvalue", length = 30)
    private String keyValue;

    @Column(name = "name", length = 50)
    private String name;

    public Long getObjectId() {
        return objectId;
    }

    public String getKeyValue() {
        return keyValue;
    }

    public String getName() {
        return name;
    }
}
