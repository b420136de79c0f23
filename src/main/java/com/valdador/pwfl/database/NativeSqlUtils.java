package com.valdador.pwfl.database;

import org.hibernate.dialect.DB2400Dialect;
import org.hibernate.dialect.DB2Dialect;
import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.Oracle8iDialect;
import org.hibernate.dialect.PostgreSQL81Dialect;
import org.hibernate.dialect.SQLServerDialect;

/**
 * SQL pieces that differ between the databases the program runs on. The dialect is set once at
 * start (PlusWorkflow.configure) from the Hibernate configuration.
 */
public class NativeSqlUtils {

    private static Dialect dialect;

    public static void setDialect(Dialect dialect) {
        NativeSqlUtils.dialect = dialect;
    }

    public static Dialect getDialect() {
        return dialect;
    }

    public static DatabaseType getDatabaseType() {
        if (dialect instanceof PostgreSQL81Dialect) {
            return DatabaseType.PostgreSQL;
        } else if (dialect instanceof SQLServerDialect) {
            return DatabaseType.MSSQL;
        } else if (dialect instanceof Oracle8iDialect) {
            return DatabaseType.Oracle;
        } else if (dialect instanceof DB2400Dialect) {
            return DatabaseType.DB2AS400;
        } else if (dialect instanceof DB2Dialect) {
            return DatabaseType.DB2;
        }
        throw new IllegalStateException("Unsupported database dialect: " + dialect);
    }

    /** The literal of a boolean value in SQL of the current database. */
    public static String getBooleanValue(boolean value) {
        return dialect.toBooleanValueString(value);
    }

    /** A query that returns a row when the table has a column of that name (names compared without case). */
    public static String doesColumnExistQuery(String tableName, String columnName) {
        String table = literal(tableName.toUpperCase());
        String column = literal(columnName.toUpperCase());
        switch (getDatabaseType()) {
        case Oracle:
            return "select 1 from user_tab_columns where upper(table_name) = " + table + " and upper(column_name) = " + column;
        case DB2:
        case DB2AS400:
            return "select 1 from sysibm.syscolumns where upper(tbname) = " + table + " and upper(name) = " + column;
        case MSSQL:
        case PostgreSQL:
        default:
            return "select 1 from information_schema.columns where upper(table_name) = " + table + " and upper(column_name) = " + column;
        }
    }

    private static String literal(String s) {
        return "'" + s.replace("'", "''") + "'";
    }
}
