package com.valdador.pwfl.upgrade;

import java.util.Date;

/**
 * A row of the version table ({@link UpgraderConstants#VERSION_TABLE}): a schema version, the
 * state of its upgrade and when it was upgraded.
 */
public class SystemVersion {

    private double version;

    private UpgradeStatus status;

    private Date upgradeDate;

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

    public Date getUpgradeDate() {
        return upgradeDate;
    }

    public void setUpgradeDate(Date upgradeDate) {
        this.upgradeDate = upgradeDate;
    }

    @Override
    public String toString() {
        return version + " (" + status + ")";
    }
}
