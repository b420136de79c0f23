/*
 * Builds Oracle-specific SQL text for the helpers declared by NativeSql and NativeSequence by
 * pasting caller-supplied table, column and sequence names into fixed templates. Column types for
 * the generated tables come from the Hibernate dialect through HibernateUtil. Document-class and
 * index tables are each built as three statements: a sequence, a table with an id primary key, and
 * a BEFORE INSERT trigger that fills id from that sequence. The statements must run in the
 * returned order, because the trigger names both the table and the sequence.
 */
package com.talrarex.database.dbspecific;

import com.talrarex.database.hibernate.HibernateUtil;

import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.enhydra.shark.xpdl.elements.BasicType;

/**
 * Klasa metod wykonujących natywne zapytania do implementuje interfejs NativeSql i zapewnia zapytania dedykowane dla bazy danych Oracle10g
 */
public class Oracle10g extends AbstractNativeSql implements NativeSql {

  /**
   * Lists text columns at least 100 characters long in the current user's tables. It matches
   * columns whose names contain one of the listed words, plus any such column in a table whose
   * name contains PM_IDX. The uppercase patterns fit Oracle's dictionary, which stores unquoted
   * names in uppercase.
   */
  private static final String TABLE_AND_COLUMN_NAMES_FOR_USERNAME_CHANGE_QUERY = "SELECT table_name, column_name FROM user_tab_columns " +
      "WHERE ((table_name LIKE '%PM_IDX%') OR (column_name LIKE '%USER%') OR (column_name LIKE '%REQUESTER%') OR (column_name LIKE '%RESOURCE%') OR (column_name LIKE '%CHAR%') " +
      "OR (column_name LIKE '%RECIPIENT%') OR (column_name LIKE '%OBJECT%') OR (column_name LIKE '%AUTHOR%') OR (column_name LIKE '%UPLOADER%') OR (column_name LIKE '%RECEIVER%') OR (column_name LIKE '%OWNER%')) AND data_type IN ('VARCHAR', 'VARCHAR2', 'NVARCHAR2', 'CHAR', 'NCHAR') " +
      "AND data_length >= 100";

  /**
   * The trigger is named trig_<table>_<column> and takes NEXTVAL only when the inserted value is
   * null, so an explicitly given id is kept. For example ("pm_idx0007", "id", "pm_idx0007_id_seq")
   * yields trigger trig_pm_idx0007_id. CREATE OR REPLACE lets the statement be rerun.
   */
  private static String getCreateTriggerForValueAutoGenerateQuery(String tableName, String columnName, String sequenceName) {
    StringBuilder createTriggerQuery = new StringBuilder(151 + 2 * tableName.length() + 3 * columnName.length() + sequenceName.length());
    createTriggerQuery.append("CREATE OR REPLACE TRIGGER trig_");
    createTriggerQuery.append(tableName);
    createTriggerQuery.append("_");
    createTriggerQuery.append(columnName);
    createTriggerQuery.append(" BEFORE INSERT ON ");
    createTriggerQuery.append(tableName);
    createTriggerQuery.append(" FOR EACH ROW BEGIN IF (:NEW.");
    createTriggerQuery.append(columnName);
    createTriggerQuery.append(" IS NULL) THEN SELECT ");
    createTriggerQuery.append(sequenceName);
    createTriggerQuery.append(".NEXTVAL INTO :NEW.");
    createTriggerQuery.append(columnName);
    createTriggerQuery.append(" FROM DUAL; END IF; END;");
    return createTriggerQuery.toString();
  }

  /**
   * Only the given expression is uppercased, so both sides of a comparison need this wrapping for
   * the match to ignore case.
   */
  @Override
  public String getCaseInsensitiveComparisonQueryPart(String value) {
    StringBuilder queryPart = new StringBuilder(7 + value.length());
    queryPart.append("upper(");
    queryPart.append(value);
    queryPart.append(')');
    return queryPart.toString();
  }

  /**
   * The query returns one row holding 1 when the column exists in the current user's tables and no
   * row otherwise. Both names are compared in uppercase, so callers may pass them in any case.
   */
  @Override
  public String getColumnExistsQuery(String tableName, String columnName) {
    StringBuilder query = new StringBuilder(98 + tableName.length() + columnName.length());
    query.append("SELECT 1 FROM user_tab_columns WHERE upper(table_name)=upper('");
    query.append(tableName);
    query.append("') AND upper(column_name)=upper('");
    query.append(columnName);
    query.append("')");
    return query.toString();
  }

  /**
   * For classId "7" this returns, in order: CREATE SEQUENCE pm_idx0007_id_seq, then CREATE TABLE
   * pm_idx0007 with id, a unique fileid, expiretion_date and an expired column defaulting to 0,
   * and finally the trigger that fills id from the sequence.
   */
  @Override
  public String[] getCreateDocumentsClassTableQueries(String classId) {
    List<String> results = new ArrayList<String>();
    StringBuilder createSequenceQuery = new StringBuilder(32 + classId.length());
    createSequenceQuery.append("CREATE SEQUENCE pm_idx000");
    createSequenceQuery.append(classId);
    createSequenceQuery.append("_id_seq");
    results.add(createSequenceQuery.toString());
    StringBuilder createTableQuery = new StringBuilder(90 + classId.length());
    createTableQuery.append("CREATE TABLE pm_idx000");
    createTableQuery.append(classId);
    createTableQuery.append(" (id ");
    createTableQuery.append(HibernateUtil.getDialect().getTypeName(Types.BIGINT));
    createTableQuery.append(" PRIMARY KEY, fileid ");
    createTableQuery.append(HibernateUtil.getDialect().getTypeName(Types.BIGINT));
    createTableQuery.append(" UNIQUE, expiretion_date ");
    createTableQuery.append(HibernateUtil.getDialect().getTypeName(Types.TIMESTAMP));
    createTableQuery.append(", expired ");
    createTableQuery.append(HibernateUtil.getDialect().getTypeName(Types.INTEGER));
    createTableQuery.append("DEFAULT ");
    createTableQuery.append(0);
    createTableQuery.append(')');
    results.add(createTableQuery.toString());
    results.add(getCreateTriggerForValueAutoGenerateQuery("pm_idx000" + classId,
                                                          "id",
                                                          "pm_idx000" + classId + "_id_seq"));
    return results.toArray(new String[0]);
  }

  @Override
  public String[] getCreateIndicesTableQueries(String tableName, String[] propNames, BasicType[] propTypes) throws IllegalArgumentException {
    // Names and types are paired by index, so arrays of unequal length are rejected before any SQL
    // is built.
    if (propNames.length != propTypes.length) {
      throw new IllegalArgumentException("Rozmiar tablicy z nazwami kolumn jest inny niż rozmiar tablicy z typami.");
    }
    // The slots follow execution order: sequence, table, then trigger.
    String[] result = new String[3];
    StringBuilder createSequenceQuery = new StringBuilder(23 + tableName.length());
    createSequenceQuery.append("CREATE SEQUENCE ");
    createSequenceQuery.append(tableName);
    createSequenceQuery.append("_id_seq");
    result[0] = createSequenceQuery.toString();
    StringBuilder createTableQuery = new StringBuilder(60 + tableName.length());
    createTableQuery.append("CREATE TABLE ");
    createTableQuery.append(tableName);
    createTableQuery.append(" (id ");
    createTableQuery.append(HibernateUtil.getDialect().getTypeName(Types.BIGINT));
    createTableQuery.append(" PRIMARY KEY, processId ");
    // Every index table carries a processId varchar of 1024 ahead of the indexed columns.
    createTableQuery.append(HibernateUtil.getDialect().getTypeName(Types.VARCHAR, 1024L, 0, 0));
    for (int i = 0; i < propNames.length; i++) {
      createTableQuery.append(", ");
      createTableQuery.append(propNames[i]);
      createTableQuery.append(' ');
      // A Shark INTEGER maps to the dialect's BIGINT type and FLOAT to DOUBLE; every other type
      // becomes a varchar of getVarcharLength() characters. For example, propNames
      // {"amount","name"} with types INTEGER and STRING give an "amount" BIGINT-type column and a
      // "name" varchar(4000)-type column.
      if (propTypes[i].getType().equals("INTEGER")) {
        createTableQuery.append(HibernateUtil.getDialect().getTypeName(Types.BIGINT));
      }
      else if (propTypes[i].getType().equals("FLOAT")) {
        createTableQuery.append(HibernateUtil.getDialect().getTypeName(Types.DOUBLE));
      }
      else {
        createTableQuery.append(HibernateUtil.getDialect().getTypeName(Types.VARCHAR, getVarcharLength(), 0, 0));
      }
    }
    createTableQuery.append(')');
    result[1] = createTableQuery.toString();
    result[2] = getCreateTriggerForValueAutoGenerateQuery(tableName, "id", tableName + "_id_seq");
    return result;
  }

  /**
   * ("s", 1, 1) gives "CREATE SEQUENCE s INCREMENT BY 1 START WITH 1 MINVALUE 0 NOCACHE ".
   * MINVALUE 0 is the value the reset block wraps to. NOCACHE keeps USER_SEQUENCES.last_number,
   * which getCurrentSequenceValueQuery reads, in step with the values handed out.
   */
  @Override
  public String getCreateSequenceQuery(String name, int start, int increment) {
    StringBuilder query = new StringBuilder(45 + name.length());
    query.append("CREATE SEQUENCE ");
    query.append(name);
    query.append(" INCREMENT BY ");
    query.append(increment);
    query.append(" START WITH ");
    query.append(start);
    query.append(" MINVALUE 0 NOCACHE ");
    return query.toString();
  }

  /**
   * Reads last_number from the dictionary rather than CURRVAL. CURRVAL fails in a session that has
   * not yet called NEXTVAL. The name is compared case-insensitively.
   */
  @Override
  public String getCurrentSequenceValueQuery(String name) {
    StringBuilder query = new StringBuilder(37 + name.length());
    query.append("SELECT last_number AS currval FROM USER_SEQUENCES WHERE Upper(sequence_name) = Upper('");
    query.append(name);
    query.append("')");
    return query.toString();
  }

  /**
   * Zwraca fragment zapytania zwracającego bieżący czas w milisekundach.<br/>
   * Fragment liczy czas w UTC, niezależnie od strefy czasowej serwera.
   * @return fragment zapytania zwracającego bieżący czas w milisekundach
   */
  @Override
  public String getCurrentTimestampInMillisecondsQueryPart() {
    // Casting to DATE drops fractional seconds, so the difference from the epoch is a number of
    // days. Multiplying by 24*3600*1000 turns it into milliseconds; one day after the epoch gives
    // 86400000.
    return "(CAST(SYS_EXTRACT_UTC(SYSTIMESTAMP) AS DATE)-DATE'1970-01-01')*24*3600*1000";
  }

  @Override
  public String getDropSequenceQuery(String name) {
    StringBuilder query = new StringBuilder(15 + name.length());
    query.append("DROP SEQUENCE ");
    query.append(name);
    return query.toString();
  }

  /**
   * The query returns one row with a column named nextval, and each execution advances the
   * sequence.
   */
  @Override
  public String getNextSequenceValueQuery(String name) {
    StringBuilder query = new StringBuilder(15 + name.length());
    query.append("SELECT ");
    query.append(name);
    query.append(".NEXTVAL AS nextval FROM dual");
    return query.toString();
  }

  @Override
  public String getResetSequenceValueQuery(String name) {
    // The first NEXTVAL reads the current value v. Setting MAXVALUE v with CYCLE makes the second
    // NEXTVAL wrap to MINVALUE. After that the sequence is set back to NOCYCLE NOCACHE with no
    // maximum.
    StringBuilder query = new StringBuilder(267 + 4 * name.length());
    // Worked case for a sequence made by getCreateSequenceQuery with increment 1: at 41, the first
    // NEXTVAL gives 42 and MAXVALUE becomes 42. The second NEXTVAL then wraps to 0, so the next
    // caller gets 1.
    query.append("DECLARE int_currval INTEGER; BEGIN SELECT ");
    query.append(name);
    query.append(".NEXTVAL INTO int_currval FROM dual; EXECUTE IMMEDIATE 'ALTER SEQUENCE ");
    query.append(name);
    query.append(" CYCLE NOCACHE MAXVALUE '||int_currval; SELECT ");
    query.append(name);
    query.append(".NEXTVAL INTO int_currval FROM dual; EXECUTE IMMEDIATE 'ALTER SEQUENCE ");
    query.append(name);
    query.append(" NOCYCLE NOCACHE NOMAXVALUE'; END;");
    return query.toString();
  }

  @Override
  public String getSequenceExistsQuery(String name) {
    StringBuilder query = new StringBuilder(59 + name.length());
    // Only the argument is uppercased; the dictionary column is compared as stored.
    query.append("SELECT 1 FROM user_sequences WHERE sequence_name=upper('");
    query.append(name);
    query.append("')");
    return query.toString();
  }

  @Override
  public String getTableExistsQuery(String tableName) {
    StringBuilder query = new StringBuilder(74 + tableName.length());
    query.append("SELECT 1 FROM user_tables WHERE upper(table_name)=upper('");
    query.append(tableName);
    query.append("')");
    return query.toString();
  }

  @Override
  public String getTablesAndColumnsForUsernameChangeQuery() {
    return TABLE_AND_COLUMN_NAMES_FOR_USERNAME_CHANGE_QUERY;
  }

  @Override
  public String getTimestampQueryPart(Date ts) {
    // A new formatter is built on each call because SimpleDateFormat is not thread-safe. The Date
    // is formatted in the JVM's default time zone to the minute, so 14:05:37 becomes 14:05.
    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm");
    return "TO_TIMESTAMP('" + dateFormat.format(ts) + "','YYYY-MM-DD HH24:MI')";
  }

  @Override
  public boolean isNextSequenceValueQueryAProcedureCall() {
    // The next-value query is a plain SELECT returning a row.
    return false;
  }

  @Override
  public boolean isResetSequenceValueQueryAnUpdate() {
    // The reset text is an anonymous PL/SQL block that returns no result set, so it has to be run
    // as an update.
    return true;
  }

  @Override
  public String convertedToCharStatement(String variable) {
    return variable;
  }

  @Override
  public String[] createIndexes(String tableName, String... columnsName) {
    // There is one CREATE INDEX statement per column, named i_<table>_<column>. ("t", "a", "b")
    // gives two statements, and no columns gives an empty array.
    String[] SQLs = new String[columnsName.length];
    for (int i = 0; i < columnsName.length; i++) {
      StringBuilder sb = new StringBuilder();
      sb.append("CREATE INDEX ").append("i_").append(tableName).append("_").append(columnsName[i]).append(" ON ").append(tableName).append("(").append(columnsName[i])
          .append(")");
      SQLs[i] = sb.toString();
    }
    return SQLs;
  }

  @Override
  public String[] getColumnsToIndexForCreateIdxTable() {
    return new String[] { "processid" };
  }

  @Override
  public String getLimitQuery(String querySelect, int fromResult) {
    // fromResult is a maximum row count, not an offset. A trailing " for update" (11 characters,
    // matched in any case) is cut off and appended again outside the wrapper. For example,
    // ("select x from t for update", 10) becomes "select * from ( select x from t ) where rownum
    // <= 10 for update".
    querySelect = querySelect.trim();
    boolean isForUpdate = false;
    if (querySelect.toLowerCase().endsWith(" for update")) {
      querySelect = querySelect.substring(0, querySelect.length() - 11);
      isForUpdate = true;
    }

    StringBuffer pagingSelect = new StringBuffer(querySelect.length() + 100);

    pagingSelect.append("select * from ( ");
    pagingSelect.append(querySelect);
    pagingSelect.append(" ) where rownum <= ").append(fromResult);

    if (isForUpdate) {
      pagingSelect.append(" for update");
    }

    return pagingSelect.toString();
  }

  @Override
  public String getNolock() {
    // The fragment is empty, so callers can append it to any SELECT without changing the
    // statement.
    return "";
  }

  @Override
  public String getUserFullName() {
    // The leading and trailing spaces let the expression be spliced between keywords. In Oracle a
    // null operand of || acts as an empty string, so a missing name still yields text.
    return " firstname || ' ' || lastname ";
  }

  @Override
  public long getVarcharLength() {
    // 4000 is Oracle's VARCHAR2 maximum under standard settings; the index tables use it for their
    // non-numeric columns.
    return 4000;
  }

  @Override
  public String getDatabaseName(String connectionUrl) {
    // Group 4 is the SID after the optional port, so "jdbc:oracle:thin:@dbhost:1521:ORCL" gives
    // "ORCL". The service form "@//host:1521/svc" does not match and returns null. NativeDatabase
    // then needs the DatabaseManager.DB.DatabaseName property.
    Pattern p = Pattern.compile("jdbc:oracle:thin:@((\\d|\\.|\\w|-|_)+)(:[0-9]+)?:((\\d|\\w)+)");
    Matcher m = p.matcher(connectionUrl);
    if (m.find()) {
      return m.group(4);
    }
    return null;
  }
}
