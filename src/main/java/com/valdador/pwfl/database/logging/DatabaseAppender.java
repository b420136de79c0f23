package com.valdador.pwfl.database.logging;

import com.valdador.pwfl.database.DataSourceFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.jdbc.JDBCAppender;
import org.apache.log4j.spi.ErrorCode;
import org.apache.log4j.spi.LoggingEvent;

/**
 *  Appends log entries to the database using the configured Datasource.
 *  This can be added in to the log4j xml file:
 *   <appender name="DATABASE" class="com.valdador.pwfl.database.logging.DatabaseAppender">
 *      <param name="sql" value="insert into logs(application, project, origin, text, ip) values('${application}', '${project}', '%C', '%m', '${ip}')" /> 
 *   </appender>
 */
public class DatabaseAppender extends JDBCAppender {
  
  /**
   * Connections come from the shared application data source, not from appender parameters.
   */
  @Override
  protected Connection getConnection() throws SQLException {
    return DataSourceFactory.getDataSource().getConnection();
  }

  private static final Pattern MDC_VALUE = Pattern.compile("%X\\{(\\w+)\\}|'(?:[^']|'')*'");

  /**
   * The configured SQL with a "?" for each "%X{key}" of it and each quoted value holding a conversion
   * other than the date, level, elapsed time or line number (%d, %p, %r, %L, which stay in the SQL);
   * the keys in order (null for a quoted value) and the layouts of those values in order (null for a key);
   * set with the SQL.
   */
  private PatternLayout statementLayout;
  private final List<String> mdcKeys = new ArrayList<String>();
  private final List<PatternLayout> valueLayouts = new ArrayList<PatternLayout>();

  @Override
  public void setSql(String sql) {
    super.setSql(sql);
    Matcher values = MDC_VALUE.matcher(sql);
    mdcKeys.clear();
    valueLayouts.clear();
    StringBuffer statement = new StringBuffer();
    while (values.find()) {
      if (values.group(1) != null) {
        mdcKeys.add(values.group(1));
        valueLayouts.add(null);
        values.appendReplacement(statement, "?");
      } else if (values.group().replaceAll("%%|%[-.0-9]*[dprL](\\{[^}]*\\})?", "").indexOf('%') >= 0) {
        String text = values.group();
        mdcKeys.add(null);
        valueLayouts.add(new PatternLayout(text.substring(1, text.length() - 1).replace("''", "'")));
        values.appendReplacement(statement, "?");
      } else {
        values.appendReplacement(statement, Matcher.quoteReplacement(values.group()));
      }
    }
    values.appendTail(statement);
    statementLayout = new PatternLayout(statement.toString());
  }

  /**
   * Writes the buffered entries with the configured SQL as a prepared statement: each "%X{key}" of it is a
   * parameter, the entry's MDC value of that key; each quoted value holding a conversion other than %d, %p,
   * %r or %L is a parameter, formatted as by the layout; the rest of the pattern is formatted as by the layout.
   */
  @Override
  public void flushBuffer() {
    if (buffer.isEmpty()) {
      return;
    }
    try (Connection connection = getConnection()) {
      for (Object entry : buffer) {
        LoggingEvent event = (LoggingEvent) entry;
        try (PreparedStatement statement = connection.prepareStatement(statementLayout.format(event))) {
          for (int index = 0; index < mdcKeys.size(); index++) {
            PatternLayout valueLayout = valueLayouts.get(index);
            statement.setObject(index + 1,
                valueLayout == null ? event.getMDC(mdcKeys.get(index)) : valueLayout.format(event));
          }
          statement.executeUpdate();
        } catch (SQLException e) {
          errorHandler.error("Failed to write log entry", e, ErrorCode.WRITE_FAILURE);
        }
      }
    } catch (SQLException e) {
      errorHandler.error("Failed to write log entries", e, ErrorCode.FLUSH_FAILURE);
    }
    buffer.clear();
  }

  /**
   * Driver, user, password and URL may not come from the log4j XML, so the appender always writes
   * to the application database. Setting any of them fails configuration with
   * IllegalArgumentException.
   */
  @Override
  public void setDriver(String driverClass) {
    invalidParam("Driver");
  }
  
  @Override
  public void setPassword(String password) {
    invalidParam("Password");
  }
  
  @Override
  public void setUser(String user) {
    invalidParam("User");
  }
  
  @Override
  public void setURL(String url) {
    invalidParam("URL");
  }
  
  private void invalidParam(String property) {
    throw new IllegalArgumentException("Setting [" + property + "] property is not allowed by xml.");
  }

}
