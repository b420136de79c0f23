/*
 * Builds PostgreSQL SQL text and SQL fragments without executing anything. It covers existence
 * checks for tables, columns and sequences, DDL for per-document-class tables and index tables,
 * sequence handling, and small expressions for timestamps, casts, limits and case-insensitive
 * comparison. Table and column names and values are spliced into the strings as given, with only
 * the literal quotes written here. Where a method returns several statements, they must run in
 * array order, because each CREATE TABLE's id default calls nextval on the sequence created just
 * before it.
 */
package com.talrarex.database.dbspecific;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.enhydra.shark.xpdl.elements.BasicType;

/**
 * Declares no instance fields of its own, and every method here derives its result only from its
 * arguments or from constants.
 */
public class PostgreSQL extends AbstractNativeSql implements NativeSql {

    /**
     * EXTRACT(EPOCH ...) yields seconds, so multiplying by 1000 gives milliseconds; for example,
     * 1.5 seconds past the epoch becomes 1500.
     */
    private static final String CURRENT_TIMESTAMP_IN_MILLISECONDS_QUERY_PART = "EXTRACT(EPOCH FROM current_timestamp)*1000";

    /**
     * Selects character columns of length 100 or more in public base tables, when the column name
     * contains one of the listed words or the table name contains pm_idx; the pattern '%char%'
     * matches column names, not types.
     */
    private static final String TABLE_AND_COLUMN_NAMES_FOR_USERNAME_CHANGE_QUERY = "SELECT c.table_name AS table_name, "
            + "c.column_name AS column_name FROM information_schema.columns c "
            + "JOIN information_schema.tables t ON (c.table_name = t.table_name) "
            + "WHERE ((lower(c.table_name) LIKE '%pm_idx%') "
            + "OR (lower(c.column_name) LIKE '%user%') "
            + "OR (lower(c.column_name) LIKE '%requester%') "
            + "OR (lower(c.column_name) LIKE '%resource%') "
            + "OR (lower(c.column_name) LIKE '%char%') "
            + "OR (lower(c.column_name) LIKE '%recipient%') "
            + "OR (lower(c.column_name) LIKE '%object%') "
            + "OR (lower(c.column_name) LIKE '%author%') "
            + "OR (lower(c.column_name) LIKE '%uploader%') "
            + "OR (lower(c.column_name) LIKE '%receiver%') "
            + "OR (lower(c.column_name) LIKE '%owner%')) "
            + "AND c.udt_name IN ('char', 'varchar', 'nchar', 'nvarchar') "
            + "AND c.character_maximum_length >= 100 "
            + "AND t.table_type = 'BASE TABLE' "
            + "AND t.table_schema = 'public'";

    @Override
    public String getCaseInsensitiveComparisonQueryPart(String value) {
        // Capacity 7 covers "upper(" plus ")"; the value is an expression and is not quoted, so
        // "name" becomes upper(name).
        StringBuilder queryPart = new StringBuilder(7 + value.length());

        queryPart.append("upper(").append(value).append(')');

        return queryPart.toString();
    }

    @Override
    public String getColumnExistsQuery(String tableName, String columnName) {
        StringBuilder query = new StringBuilder(108
                + tableName.length() + columnName.length());

        query.append("SELECT 1 FROM information_schema.columns WHERE ");
        // Upper-casing both sides makes the match case-insensitive, so "Pm_Idx0001" finds the
        // stored pm_idx0001; the query returns a row only when the column exists.
        query.append("upper(table_name)=upper('").append(tableName).append("')");
        query.append(" AND ");                                                          // 5
        query.append("upper(column_name)=upper('").append(columnName).append("')");

        return query.toString();
    }

    @Override
    public String[] getCreateDocumentsClassTableQueries(String documentsClassId) {
        List<String> results = new ArrayList<String>();

        // For documentsClassId "42" this creates pm_idx00042_id_seq, which the table's id default
        // needs, so it has to come first.
        StringBuilder sequenceCreateQuery = new StringBuilder("CREATE SEQUENCE pm_idx000");
        sequenceCreateQuery.append(documentsClassId).append("_id_seq");
        results.add(sequenceCreateQuery.toString());

        StringBuilder tableCreateQuery = new StringBuilder();
        tableCreateQuery.append("CREATE TABLE pm_idx000").append(documentsClassId).append(" (");
        tableCreateQuery.append(
                "id int8 DEFAULT nextval('pm_idx000").append(documentsClassId).append("_id_seq') PRIMARY KEY"
                + ", fileid int8 UNIQUE"
                + ", expiretion_date timestamp"
                + ", expired integer DEFAULT 0");

        tableCreateQuery.append(')');
        results.add(tableCreateQuery.toString());

        // Adds one index named i_pm_idx00042_fileid for the example id, placed after the table it
        // refers to.
        String[] indexes = createIndexes("pm_idx000" + documentsClassId,
                "fileid");

        for (String indexQuery : indexes) {
            results.add(indexQuery);
        }

        return results.toArray(new String[0]);
    }

    @Override
    public String[] getCreateIndicesTableQueries(String tableName,
            String[] columnNames,
            BasicType[] columnTypes)
            throws IllegalArgumentException {

        // The two arrays are read in parallel by index, so a length mismatch is rejected before
        // any SQL is built.
        if (columnNames.length != columnTypes.length) {
            throw new IllegalArgumentException("Rozmiar tablicy z nazwami kolumn"
                    + " jest inny niż rozmiar tablicy z typami.");
        }

        // Holds exactly the sequence statement and then the table statement; no index statements
        // are included.
        String[] result = new String[2];

        StringBuilder sequenceCreateQuery = new StringBuilder("CREATE SEQUENCE ");
        sequenceCreateQuery.append(tableName).append("_id_seq");
        result[0] = sequenceCreateQuery.toString();

        StringBuilder tableCreateQuery = new StringBuilder();
        tableCreateQuery.append("CREATE TABLE ").append(tableName).append(" (");
        tableCreateQuery.append(" id int8 DEFAULT nextval('");
        tableCreateQuery.append(tableName).append("_id_seq') PRIMARY KEY");
        tableCreateQuery.append(", processId varchar(1024)");

        for (int i = 0; i < columnNames.length; i++) {
            tableCreateQuery.append(", ").append(columnNames[i]);

            // INTEGER maps to int8, FLOAT to float8 and any other type string to varchar(4000);
            // for example, amount/FLOAT and note/STRING append ", amount float8, note
            // varchar(4000)".
            if (columnTypes[i].getType().equals("INTEGER")) {
                tableCreateQuery.append(" int8");
            } else if (columnTypes[i].getType().equals("FLOAT")) {
                tableCreateQuery.append(" float8");
            } else {
                tableCreateQuery.append(" varchar(4000)");
            }
        }

        tableCreateQuery.append(')');

        result[1] = tableCreateQuery.toString();
        return result;
    }

    @Override
    public String getCreateSequenceQuery(String sequenceName,
            int initialValue,
            int incrementValue) {
        StringBuilder query = new StringBuilder(45 + sequenceName.length());

        query.append("CREATE SEQUENCE ");                           // 16
        query.append(sequenceName);                                 // length(sequenceName)
        query.append(" INCREMENT BY ").append(incrementValue);      // 14 + length(incrementValue)
        // MINVALUE 0 lets a start value of 0 be accepted; ("seq_x", 0, 1) gives CREATE SEQUENCE
        // seq_x INCREMENT BY 1 MINVALUE 0 START WITH 0.
        query.append(" MINVALUE 0");
        query.append(" START WITH ").append(initialValue);

        return query.toString();
    }

    @Override
    public String getCurrentSequenceValueQuery(String sequenceName) {
        StringBuilder query = new StringBuilder(30 + sequenceName.length());

        // Reads last_value from the sequence relation instead of calling currval(), so it works in
        // a session that has not yet called nextval.
        query.append("SELECT last_value AS currval FROM ");     // 34
        query.append(sequenceName);                             // length(sequenceName)

        return query.toString();
    }

    @Override
    public String getCurrentTimestampInMillisecondsQueryPart() {
        return CURRENT_TIMESTAMP_IN_MILLISECONDS_QUERY_PART;
    }

    @Override
    public String getDropSequenceQuery(String sequenceName) {
        StringBuilder query = new StringBuilder(25 + sequenceName.length());

        // IF EXISTS keeps the statement from failing when the sequence is absent.
        query.append("DROP SEQUENCE IF EXISTS ");
        query.append(sequenceName);                 // length(sequenceName)

        return query.toString();
    }

    @Override
    public String getNextSequenceValueQuery(String sequenceName) {
        StringBuilder query = new StringBuilder(30 + sequenceName.length());

        // A plain SELECT, which is why isNextSequenceValueQueryAProcedureCall returns false.
        query.append("SELECT nextval('").append(sequenceName).append("') AS nextval");  // 29 + length(sequenceName)

        return query.toString();
    }

    @Override
    public String getResetSequenceValueQuery(String sequenceName) {
        StringBuilder query = new StringBuilder(31 + sequenceName.length());

        // setval with two arguments marks 1 as already used, so the next nextval returns 2; it is
        // issued as a SELECT, matching isResetSequenceValueQueryAnUpdate returning false.
        query.append("SELECT setval('").append(sequenceName).append("', 1)");
        query.append(" AS setval");                                             // 10

        return query.toString();
    }

    @Override
    public String getSequenceExistsQuery(String sequenceName) {
        StringBuilder query = new StringBuilder(63 + sequenceName.length());

        query.append("SELECT 1 FROM pg_class WHERE ");                  // 29
        query.append("relkind='S'");
        query.append(" AND ");                                          // 5
        // relkind 'S' limits rows to sequences, and the name is lower-cased to match PostgreSQL's
        // folding of unquoted identifiers; no schema filter is applied.
        query.append("relname=lower('").append(sequenceName).append("')");

        return query.toString();
    }

    @Override
    public String getTableExistsQuery(String tableName) {
        StringBuilder query = new StringBuilder(74 + tableName.length());

        query.append("SELECT 1 FROM information_schema.tables WHERE ");
        query.append("upper(table_name)=upper('").append(tableName).append("')");
        // Unlike the sequence check, this restricts the match to the session's current schema.
        query.append(" AND table_schema = current_schema()");

        return query.toString();
    }

    @Override
    public String getTablesAndColumnsForUsernameChangeQuery() {
        return TABLE_AND_COLUMN_NAMES_FOR_USERNAME_CHANGE_QUERY;
    }

    @Override
    public String getTimestampQueryPart(Date date) {
        // Minute precision in the JVM's default time zone, so 14:05:59 becomes 'yyyy-MM-dd 14:05';
        // a new formatter per call avoids sharing SimpleDateFormat across threads.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm");
        return ("TIMESTAMP '" + dateFormat.format(date) + "'");
    }

    @Override
    public boolean isNextSequenceValueQueryAProcedureCall() {
        return false;
    }

    @Override
    public boolean isResetSequenceValueQueryAnUpdate() {
        return false;
    }

    @Override
    public String convertedToCharStatement(String variable) {
        // Wraps any expression in a cast to varchar so that it can be compared with or joined to
        // text.
        return "cast(" + variable + " as character varying)";
    }

    @Override
    public String[] createIndexes(String tableName, String... columnName) {
        // One statement per column, each named i_<table>_<column>; an empty column list yields an
        // empty array.
        String[] SQLs = new String[columnName.length];
        for (int i = 0; i < columnName.length; i++) {
            StringBuilder sb = new StringBuilder();
            sb.append("CREATE INDEX ").append("i_").append(tableName)
                    .append("_").append(columnName[i]).append(" ON ")
                    .append(tableName).append("(").append(columnName[i])
                    .append(")");
            SQLs[i] = sb.toString();
        }
        return SQLs;
    }

    @Override
    public String[] getColumnsToIndexForCreateIdxTable() {
        // Lower-case processid matches the unquoted processId column, which PostgreSQL stores
        // folded to lower case.
        return new String[]{"id", "processid"};
    }

    /**
     * Appends the clause at the very end, so the query must not end with a semicolon or an
     * existing limit.
     */
    @Override
    public String getLimitQuery(String query, int limit) {
        // PostgreSQl example:
        // select * from benchrun limit 10
        return query + " limit " + limit;
    }

    @Override
    public String getNolock() {
        // PostgreSQL has no table lock hint, so an empty string adds nothing when concatenated
        // into a query.
        return "";
    }

    @Override
    public String getUserFullName() {
        // Uses the || operator; in PostgreSQL the result is null if either name is null.
        return " firstname || ' ' || lastname ";
    }

    @Override
    public long getVarcharLength() {
        return 4000;
    }

    @Override
    public String getDatabaseName(String connectionUrl) {
        Matcher m = Pattern.compile("jdbc:postgresql://((\\d|\\.|\\w|-|_)+)(:[0-9]+)?/((\\d|_|\\w)+)").matcher(connectionUrl);
        if (m.find()) {
            return m.group(4);
        }
        return null;
    }
}
