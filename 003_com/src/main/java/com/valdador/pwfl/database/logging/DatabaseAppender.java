package com.valdador.pwfl.database.logging;

import com.valdador.pwfl.database.DataSourceFactory;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.jdbc.JDBCAppender;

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
