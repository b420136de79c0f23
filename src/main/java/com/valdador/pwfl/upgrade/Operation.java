package com.valdador.pwfl.upgrade;

/**
 * A row of the upgrade status table ({@link UpgraderConstants#UPGRADE_STATUS_TABLE}): one named
 * operation of the upgrade to a version, its state and whether the system needs it done.
 */
public class Operation {

    private String name;

    private double version;

    private UpgradeStatus status;

    private OperationType type;

    public Operation() {
    }

    public Operation(String name, Double version, UpgradeStatus status, OperationType type) {
        this.name = name;
        this.version = version;
        this.status = status;
        this.type = type;
    }

    /** Only operations of type REQUIRED must be complete before the system starts. */
    public boolean isRequired() {
        return type == OperationType.REQUIRED;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getVersion() {
        return version;
    }

    public void setVersion(double version) {
        this.version = version;
    }

    public UpgradeStatus getStatus() {
        return status;
    }

    public void setStatus(UpgradeStatus status) {
        this.status = status;
    }

    public OperationType getType() {
        return type;
    }

    public void setType(OperationType type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return name + " [" + version + ", " + type + ", " + status + "]";
    }
}
