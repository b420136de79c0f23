package com.talrarex.database;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import javax.sql.DataSource;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.PostgreSQLDialect;
import org.junit.Assume;
import org.postgresql.ds.PGSimpleDataSource;
import org.springframework.orm.hibernate4.HibernateTransactionManager;

import com.talrarex.database.hibernate.DatabaseVendor;
import com.talrarex.database.hibernate.HibernateUtil;
import com.valdador.pwfl.config.DatabaseConfig;
import com.valdador.pwfl.database.ConnectionPoolFactory;
import com.valdador.pwfl.database.DataSourceFactory;

/**
 * A schema of its own for a test class on the program's PostgreSQL (the database .ci/run starts): made anew,
 * given to Hibernate or the engine, and dropped afterwards. Without PostgreSQL the test class is skipped.
 */
public final class TestSchema {

    public static final String URL = "jdbc:postgresql://127.0.0.1:5432/plusworkflow";
    public static final String USER = "plusworkflow";
    public static final String PASSWORD = "plusworkflow";

    private TestSchema() {
    }

    public static String url(String schema) {
        return URL + "?currentSchema=" + schema;
    }

    /** Makes the schema anew and runs the given SQL files in it; skips the test class without PostgreSQL. */
    public static void create(String schema, String... sqlFiles) throws Exception {
        Connection c;
        try {
            c = DriverManager.getConnection(URL, USER, PASSWORD);
        } catch (SQLException e) {
            Assume.assumeNoException("PostgreSQL is not running", e);
            return;
        }
        try (Connection open = c; Statement s = open.createStatement()) {
            s.execute("DROP SCHEMA IF EXISTS " + schema + " CASCADE");
            s.execute("CREATE SCHEMA " + schema);
            s.execute("SET search_path TO " + schema);
            for (String file : sqlFiles) {
                s.execute(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
            }
        }
    }

    /** Hibernate over the schema for these entities, with the schema tool set to {@code hbm2ddl}. */
    public static Configuration configuration(String schema, String hbm2ddl, Class<?>... entities) {
        Configuration cfg = new Configuration();
        for (Class<?> entity : entities) {
            cfg.addAnnotatedClass(entity);
        }
        return cfg.setProperty("hibernate.connection.url", url(schema))
                .setProperty("hibernate.connection.username", USER)
                .setProperty("hibernate.connection.password", PASSWORD)
                .setProperty("hibernate.dialect", PostgreSQLDialect.class.getName())
                .setProperty("hibernate.default_schema", schema)
                .setProperty("hibernate.hbm2ddl.auto", hbm2ddl)
                .setProperty("hibernate.jdbc.lob.non_contextual_creation", "true")
                .setProperty("hibernate.current_session_context_class", "thread");
    }

    /** A data source on the schema, bound as the program's (DataSourceFactory). */
    public static PGSimpleDataSource bindDataSource(String schema) {
        PGSimpleDataSource ds = new PGSimpleDataSource();
        ds.setUrl(url(schema));
        ds.setUser(USER);
        ds.setPassword(PASSWORD);
        DataSourceFactory.bindDataSource(ds);
        return ds;
    }

    /** The program's connection pool (ConnectionPoolFactory, as the listener makes it) on the schema, bound as the program's. */
    public static DataSource bindPool(String schema) {
        DataSource ds = ConnectionPoolFactory.create(new DatabaseConfig(
                new DatabaseConfig.Connection("127.0.0.1", 5432, "plusworkflow?currentSchema=" + schema, USER, PASSWORD), 8, 8, 30000));
        DataSourceFactory.bindDataSource(ds);
        return ds;
    }

    /** The configuration's session factory, set up as the program's (HibernateUtil). */
    public static SessionFactory sessionFactory(Configuration cfg) {
        SessionFactory sf = cfg.buildSessionFactory();
        HibernateUtil.init(sf, new PostgreSQLDialect(), DatabaseVendor.PostgreSQL, cfg);
        return sf;
    }

    /** HibernateUtil's session factory, dialect, vendor and configuration as they stand, for restoreHibernateUtil. */
    public static Object[] hibernateUtilState() {
        return new Object[] { HibernateUtil.getSessionFactory(), HibernateUtil.getDialect(), HibernateUtil.getDatabaseVendor(),
                HibernateUtil.getConfiguration() };
    }

    public static void restoreHibernateUtil(Object[] state) {
        HibernateUtil.init((SessionFactory) state[0], (Dialect) state[1], (DatabaseVendor) state[2], (Configuration) state[3]);
    }

    /**
     * The sequence of Hibernate's generated ids in the schema: Hibernate sees the sequences of every schema, so with
     * "update" it makes no sequence of its own here.
     */
    public static void createHibernateSequence(String schema) throws SQLException {
        try (Connection c = DriverManager.getConnection(url(schema), USER, PASSWORD); Statement st = c.createStatement()) {
            st.execute("CREATE SEQUENCE IF NOT EXISTS " + schema + ".hibernate_sequence");
        }
    }

    /** The program's transaction manager over the session factory (not over a data source of its own). */
    public static HibernateTransactionManager transactionManager(SessionFactory sf) {
        HibernateTransactionManager tm = new HibernateTransactionManager();
        tm.setAutodetectDataSource(false);
        tm.setSessionFactory(sf);
        tm.afterPropertiesSet();
        return tm;
    }

    /** The engine's database settings for the schema, with the program's transaction factory. */
    public static Properties sharkProperties(String schema) {
        Properties p = new Properties();
        p.setProperty("DatabaseManager.DB.sharkdb.Connection.Url", url(schema));
        p.setProperty("DatabaseManager.DB.sharkdb.Connection.User", USER);
        p.setProperty("DatabaseManager.DB.sharkdb.Connection.Password", PASSWORD);
        p.setProperty("TransactionManagerClassName", "com.talrarex.enhydra.shark.transaction.DODSExtendedTransactionFactory");
        return p;
    }

    public static void drop(String schema) throws SQLException {
        try (Connection c = DriverManager.getConnection(URL, USER, PASSWORD); Statement s = c.createStatement()) {
            s.execute("DROP SCHEMA IF EXISTS " + schema + " CASCADE");
        }
    }
}
