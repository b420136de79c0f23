package com.valdador.pwfl.config.tomcat;

/**
 * The role of this instance when several share one database: the MASTER runs and edits the scheduled
 * tasks, a SLAVE only serves users.
 */
public enum ServerMode {
    MASTER,
    SLAVE
}
