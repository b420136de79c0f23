/*
 * Reads the version table and the upgrade status table for one data source through Spring
 * JdbcTemplate. It maps each row onto a SystemVersion or Operation bean by matching column names
 * to bean properties.
 */
package com.valdador.pwfl.upgrade;

import java.util.List;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;

public class VersionService {

    private static final Logger log = Logger.getLogger(VersionService.class);

    private DataSource ds;

    private JdbcTemplate tpl;

    /**
     * Wersja uruchomionego systemu. Nie powinna się zmieniać dynamicznie
     */
    private double version;

    public VersionService(DataSource ds, double version) {
        super();
        this.ds = ds;
        this.tpl = new JdbcTemplate(ds);
        this.version = version;
    }

    /**
     * Lists only rows whose status is COMPLETE, highest version first, and returns the first one,
     * or null when no version has been completed. Example: COMPLETE rows 3.0 and 3.1 give 3.1,
     * even if a 3.2 row exists with another status.
     */
    public SystemVersion getCurrentVersion() {

        StringBuilder query = new StringBuilder();

        query.append("select * from ");
        query.append(UpgraderConstants.VERSION_TABLE);
        query.append(" where status=? order by version desc");

        List<SystemVersion> list = tpl.query(query.toString(), new BeanPropertyRowMapper<SystemVersion>(SystemVersion.class),
                new Object[] { UpgradeStatus.COMPLETE.toString() });

        if (list.isEmpty()) {
            return null;
        }

        return list.get(0);
    }

    /**
     * Returns all status rows for one version, of every type and status, mapped to Operation
     * beans. The list is empty when there are none.
     */
    public List<Operation> getOperations(double currentSystemVersion) {

        String query = "select * from " + UpgraderConstants.UPGRADE_STATUS_TABLE;

        query += "  where version=?";

        return tpl.query(query.toString(), new BeanPropertyRowMapper<Operation>(Operation.class), new Object[] { version });

    }

}
