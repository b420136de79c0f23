/*
 * Tests DatabaseAppender against a schema of its own. setUp creates the schema and a logs table
 * over plain JDBC, then binds a data source for the schema. Each test attaches an appender to its
 * own logger, logs one event, detaches and closes the appender, and then reads the row back
 * through a separate JDBC connection. The schema is dropped after the class.
 */
package com.valdador.pwfl.database.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.talrarex.database.TestSchema;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.log4j.Logger;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The log4j appender that writes log entries into the program's database: its SQL pattern filled from each
 * event, on a connection of the program's data source; connection settings of its own are refused.
 */
public class DatabaseAppenderDBTest {

    private static final String SCHEMA = "test_database_appender";

    @BeforeClass
    public static void setUp() throws Exception {
        TestSchema.create(SCHEMA);
        // The table is made over a direct connection and not through the appender's data source,
        // which is bound only after this.
        try (Connection c = DriverManager.getConnection(TestSchema.url(SCHEMA), TestSchema.USER, TestSchema.PASSWORD);
                Statement s = c.createStatement()) {
            s.execute("create table logs (origin varchar(200), text varchar(500))");
        }
        // Binding the data source sends the appender's connections to this schema.
        TestSchema.bindDataSource(SCHEMA);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestSchema.drop(SCHEMA);
    }

    @Test
    public void eachEntryIsARowOfTheProgramsDatabase() throws Exception {
        DatabaseAppender appender = new DatabaseAppender();
        // In the log4j pattern, %C becomes the calling class and %m the message, each placed
        // inside SQL quotes.
        appender.setSql("insert into logs (origin, text) values ('%C', '%m')");
        try {
            appender.setURL("jdbc:postgresql://elsewhere/db");
            fail("the appender took a database of its own");
        } catch (IllegalArgumentException expected) {
            // only the program's data source is used
        }
        Logger logger = Logger.getLogger("test.database.appender");
        logger.addAppender(appender);
        try {
            logger.warn("Nightly import finished");
        } finally {
            // Detaching and closing happen in finally, so a failed log call does not leave the
            // appender on the shared logger. The read below comes only after close.
            logger.removeAppender(appender);
            appender.close();
        }
        try (Connection c = DriverManager.getConnection(TestSchema.url(SCHEMA), TestSchema.USER, TestSchema.PASSWORD);
                Statement s = c.createStatement(); ResultSet rs = s.executeQuery("select origin, text from logs")) {
            // The result of next() is not checked; with no row, getString throws and the test
            // fails.
            rs.next();
            assertEquals(DatabaseAppenderDBTest.class.getName(), rs.getString(1));
            assertEquals("Nightly import finished", rs.getString(2));
        }
    }

    @Test
    public void aMessageWithAnApostropheIsWrittenBesideItsDate() throws Exception {
        try (Connection c = DriverManager.getConnection(TestSchema.url(SCHEMA), TestSchema.USER, TestSchema.PASSWORD);
                Statement s = c.createStatement()) {
            // Each test uses its own logger name and table, so appenders and rows from different
            // tests do not mix.
            s.execute("create table dated_logs (logged timestamp, text varchar(500))");
        }
        DatabaseAppender appender = new DatabaseAppender();
        // The date is written as quoted text in the given layout and has to be accepted by the
        // timestamp column.
        appender.setSql("insert into dated_logs (logged, text) values ('%d{yyyy-MM-dd HH:mm:ss}', '%m')");
        Logger logger = Logger.getLogger("test.database.appender.dated");
        logger.addAppender(appender);
        try {
            // The apostrophe sits inside the SQL quotes of the pattern, and the test expects the
            // stored text to match the message exactly.
            logger.warn("Anna's order is closed");
        } finally {
            logger.removeAppender(appender);
            appender.close();
        }
        try (Connection c = DriverManager.getConnection(TestSchema.url(SCHEMA), TestSchema.USER, TestSchema.PASSWORD);
                Statement s = c.createStatement();
                ResultSet rs = s.executeQuery("select text from dated_logs where logged is not null")) {
            // The "logged is not null" filter also checks that the date was filled in.
            assertEquals(true, rs.next());
            assertEquals("Anna's order is closed", rs.getString(1));
        }
    }
}
