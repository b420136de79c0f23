-- Version of the database schema and the state of the upgrade operations (com.valdador.pwfl.upgrade).
CREATE TABLE IF NOT EXISTS pm_sysversion (
    version     DOUBLE PRECISION PRIMARY KEY,
    status      VARCHAR(32) NOT NULL,
    upgradedate TIMESTAMP
);

CREATE TABLE IF NOT EXISTS pm_upgrade_status (
    name    VARCHAR(255) NOT NULL,
    version DOUBLE PRECISION NOT NULL,
    status  VARCHAR(32) NOT NULL,
    type    VARCHAR(32),
    PRIMARY KEY (name, version)
);
