package com.valdador.pwfl.upgrade;

import com.valdador.pwfl.database.DataSourceFactory;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.EncodedResource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.jdbc.datasource.init.ScriptUtils;

/**
 * Brings the database up to the running version before the workflow engine and Spring start (the
 * listener calls it with the data source already bound): it runs every schema script
 * {@value #SCRIPTS} in file-name order (the scripts are written to run again without harm, e.g.
 * {@code CREATE TABLE IF NOT EXISTS}), then records the version in {@link UpgraderConstants#VERSION_TABLE}.
 * The tables of the Hibernate entities come later, from the session factory's schema update. A
 * database whose completed version is newer than the program stops the start.
 */
public class SystemUpgrader {

    private static final Logger log = LoggerFactory.getLogger(SystemUpgrader.class);

    public static final String SCRIPTS = "classpath*:sql/*.sql";

    /** The version of the running program, the same that PlusWorkflowUpgrader records its operations under. */
    public static final double SYSTEM_VERSION = 3.1;

    private static Properties sharkConf;

    public static void setSharkConf(Properties sharkConf) {
        SystemUpgrader.sharkConf = sharkConf;
    }

    public static Properties getSharkConf() {
        return sharkConf;
    }

    public void upgrade() throws IOException, SQLException {
        DataSource ds = DataSourceFactory.getDataSource();
        runSchemaScripts(ds);
        recordVersion(ds);
    }

    /** Runs the schema scripts in the order of their file names; the first failing statement stops the start. */
    void runSchemaScripts(DataSource ds) throws IOException, SQLException {
        Resource[] scripts = new PathMatchingResourcePatternResolver(getClass().getClassLoader()).getResources(SCRIPTS);
        List<Resource> ordered = Arrays.asList(scripts);
        ordered.sort(Comparator.comparing(Resource::getFilename));
        Connection con = DataSourceUtils.getConnection(ds);
        try {
            for (Resource script : ordered) {
                log.info("Running schema script {}", script.getFilename());
                ScriptUtils.executeSqlScript(con, new EncodedResource(script, "UTF-8"));
            }
        } finally {
            DataSourceUtils.releaseConnection(con, ds);
        }
    }

    private void recordVersion(DataSource ds) {
        JdbcTemplate tpl = new JdbcTemplate(ds);
        List<Double> completed = tpl.queryForList("select version from " + UpgraderConstants.VERSION_TABLE
                + " where status = ? order by version desc", Double.class, UpgradeStatus.COMPLETE.name());
        if (!completed.isEmpty() && completed.get(0) > SYSTEM_VERSION) {
            throw new IllegalStateException("The database is at version " + completed.get(0)
                    + ", newer than the program's " + SYSTEM_VERSION);
        }
        int updated = tpl.update("update " + UpgraderConstants.VERSION_TABLE + " set status = ?, upgradedate = ? where version = ?",
                UpgradeStatus.COMPLETE.name(), new Timestamp(System.currentTimeMillis()), SYSTEM_VERSION);
        if (updated == 0) {
            tpl.update("insert into " + UpgraderConstants.VERSION_TABLE + " (version, status, upgradedate) values (?, ?, ?)",
                    SYSTEM_VERSION, UpgradeStatus.COMPLETE.name(), new Timestamp(System.currentTimeMillis()));
        }
        log.info("Database schema at version {}", SYSTEM_VERSION);
    }
}
