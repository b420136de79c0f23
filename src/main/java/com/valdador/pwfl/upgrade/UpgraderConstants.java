/*
 * Holds the names of the version table and the upgrade status table, plus a package name, as
 * shared string constants.
 */
package com.valdador.pwfl.upgrade;

/**
 * Stałe używane w pakiecie {@link com.valdador.pwfl.upgrade}
 * 
 */
public class UpgraderConstants {
    public static final String VERSION_TABLE = "pm_sysversion";
    public static final String VERSIONS_PACKAGE = "com.valdador.upgrader.versions";
    public static final String UPGRADE_STATUS_TABLE = "pm_upgrade_status";
}
