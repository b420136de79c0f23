/*
 * Static JDBC helpers that inspect the schema behind a DataSource: a column's type, whether a
 * column exists, whether a table exists, and the database product name. Each one gets a connection
 * through Spring's DataSourceUtils, so a connection bound to the current Spring transaction is
 * reused. Each runs one query or metadata lookup and closes or releases its resources in finally.
 * Every SQLException, including one raised during cleanup, is rethrown wrapped in
 * ServiceException.
 */
package com.valdador.pwfl.util;

import com.valdador.pwfl.database.NativeSqlUtils;
import com.valdador.pwfl.util.exception.ServiceException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.jdbc.datasource.DataSourceUtils;

public class JdbcUtils {

    private static Logger log = Logger.getLogger(JdbcUtils.class);

    /**
     * type is compared with the JDBC type code from ResultSetMetaData, a java.sql.Types value. The
     * result is false both when the column's type differs and when no column matches.
     */
    public static boolean isColumnType(String tableName, String columnName, int type, DataSource ds) {
        Connection con = DataSourceUtils.getConnection(ds);
        Statement s = null;
        ResultSet rs = null;
        try {
            s = con.createStatement();
            // The query runs only so that its result set metadata can be read; no rows are
            // fetched.
            rs = s.executeQuery("select * from " + tableName);
            ResultSetMetaData rsmd = rs.getMetaData();

            int columns = rsmd.getColumnCount();
            // JDBC column indexes start at 1, so the loop covers 1 through columns inclusive.
            for (int x = 1; x <= columns; x++) {
                // Names are compared case-insensitively, and the first matching column decides the
                // result.
                if (columnName.equalsIgnoreCase(rsmd.getColumnName(x))) {
                    int colType = rsmd.getColumnType(x);
                    log.debug("colName: " + columnName);
                    log.debug("colType: " + colType);

                    if (colType == type) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        } catch (SQLException e) {
            String msg = "Błąd podczas sprawdzania czy kolumna istnieje. Tabela: " + tableName;
            log.error(msg);
            throw new ServiceException(msg, e);
        } finally {
            try {
                if (s != null) {
                    s.close();
                }
                if (rs != null) {
                    rs.close();
                }
                if (con != null) {
                    con.close();
                }
            } catch (SQLException e) {
                throw new ServiceException("Błąd podczas zamykania połączenia", e);
            }

        }
        // Reached only when no column in the table has the given name.
        return false;
    }

    public static boolean doesColumnExists(String tableName, String columnName, DataSource ds) {
        log.debug("Sprawdzanie czy w tabeli " + tableName + " istenije kolumna " + columnName);
        // The query text depends on the database type and comes from NativeSqlUtils; only whether
        // it returns a row matters here.
        String query = NativeSqlUtils.doesColumnExistQuery(tableName, columnName);
        log.debug("zapytanie: " + query);

        Connection con = DataSourceUtils.getConnection(ds);
        Statement s = null;
        ResultSet rs = null;
        try {
            s = con.createStatement();
            rs = s.executeQuery(query);
            // Any returned row means the column exists, and the row's contents are never read.
            return rs.next();
        } catch (SQLException e) {
            String msg = "Błąd podczas sprawdzania czy kolumna istnieje. Tabela: " + tableName;
            log.error(msg);
            throw new ServiceException(msg, e);
        } finally {
            try {
                if (s != null) {
                    s.close();
                }
                if (rs != null) {
                    rs.close();
                }
                if (con != null) {
                    con.close();
                }
            } catch (SQLException e) {
                throw new ServiceException("Błąd podczas zamykania połączenia", e);
            }

        }
    }

    /**
     * Looks the table up through DatabaseMetaData.getTables with null catalog and schema, so a
     * match in any visible schema counts. The name is a JDBC pattern, so '_' and '%' act as
     * wildcards.
     */
    public static boolean doesTableExist(String tableName, DataSource ds) {
        Connection con = DataSourceUtils.getConnection(ds);
        Statement s = null;
        ResultSet rs = null;
        try {
            // The product name is read from the metadata of the connection already held.
            DatabaseMetaData md = con.getMetaData();
            String dbType = md.getDatabaseProductName();
            // DB2 and Oracle store unquoted identifiers in upper case, so 'users' is looked up as
            // 'USERS'; other products receive the name unchanged.
            if (StringUtils.containsIgnoreCase(dbType, "db2") || StringUtils.containsIgnoreCase(dbType, "oracle"))
                tableName = tableName.toUpperCase();
            rs = md.getTables(null, null, tableName, null);
            // Any matching metadata row counts as the table existing.
            if (rs.next()) {
                return true;
            } else {
                return false;
            }
        } catch (SQLException e) {
            String msg = "Błąd podczas sprawdzania czy kolumna istnieje. Tabela: " + tableName;
            log.error(msg);
            throw new ServiceException(msg, e);
        } finally {
            try {
                if (s != null) {
                    s.close();
                }
                if (rs != null) {
                    rs.close();
                }
                // Spring closes the connection here only when it is not bound to the current
                // transaction.
                DataSourceUtils.releaseConnection(con, ds);
            } catch (SQLException e) {
                throw new ServiceException("Błąd podczas zamykania połączenia", e);
            }

        }
    }

    /**
     * Returns the product name the driver reports, the same value doesTableExist matches against
     * "db2" and "oracle"; the version is only logged.
     */
    public static String getDbType(DataSource ds) {
        Connection con = DataSourceUtils.getConnection(ds);
        try {
            DatabaseMetaData dmd = con.getMetaData();
            log.debug("DBProductName: " + dmd.getDatabaseProductName());
            log.debug("DBProductVersion: " + dmd.getDatabaseProductVersion());
            return dmd.getDatabaseProductName();
        } catch (SQLException e) {
            throw new ServiceException("Błąd podczas sprawdzania typu bazy danych", e);
        } finally {
            try {
                if (con != null) {
                    con.close();
                }
            } catch (SQLException e) {
                throw new ServiceException("Błąd podczas zamykania połączenia", e);
            }
        }
    }
}
