package com.talrarex.database.dbspecific;

import com.talrarex.database.hibernate.HibernateUtil;
import com.valdador.pwfl.database.DBUtils;

import java.sql.Connection;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;

/**
 * Klasa dostarcza natywne zapytania do bazy danych.
 */
public abstract class NativeDatabase {

  /**
   * Logger klasy.
   */
  public static Logger log = Logger.getLogger(NativeDatabase.class);

  /**
   * Komunikat błędu jaki zostanie zwrócony w momencie niepowodzenia ładowania klasy implementującej natywne zapytania do bazy danych.
   */
  private static final String ERROR_MSG = "Prawdopodobnie nie ma odpowiedniej klasy generującej natywne zapytania do bazy danych: " + HibernateUtil.getDatabaseVendor().toString();

  /**
   * Klasa implementująca metody generujące natywne zapytania do bazy danych.
   * W momencie błędu zostanie zwrócony błąd Error z komunikatem ERROR_MSG
   */
  private static final NativeSql NATIVE_IMPLEMENTATION;
  private static final String SHARK_OBJECT_ID_COLUMN_NAME;
  private static final String SHARK_OBJECT_VERSION_COLUMN_NAME;
  private static final String DATABASE_NAME;

  static {
    try {
      // The class name is built from the vendor's toString, so the vendor name must equal the
      // simple name of a class in this package, e.g. "Oracle10g" loads
      // com.talrarex.database.dbspecific.Oracle10g, which needs a public no-argument constructor.
      Class<?> nativeClass = Class.forName(NativeDatabase.class.getPackage().getName() + '.' + HibernateUtil.getDatabaseVendor().toString());
      // If the loaded class does not implement NativeSql, the cast throws, and the catch below
      // turns that into an Error.
      NATIVE_IMPLEMENTATION = NativeSql.class.cast(nativeClass.newInstance());
      SHARK_OBJECT_ID_COLUMN_NAME = Shark.getInstance().getProperties().getProperty("DatabaseManager.ObjectIdColumnName", "oid");
      SHARK_OBJECT_VERSION_COLUMN_NAME = Shark.getInstance().getProperties().getProperty("DatabaseManager.VersionColumnName", "version");
      String databaseName = Shark.getInstance().getProperties().getProperty("DatabaseManager.DB.DatabaseName");
      // A database connection is opened only when the name is not configured; the name is then
      // taken from the connection URL.
      if (StringUtils.isBlank(databaseName)) {
        Connection connection = DBUtils.connectToDB();
        String connectionUrl;
        try {
          connectionUrl = connection.getMetaData().getURL();
        }
        finally {
          // The connection is closed even when reading the metadata throws.
          DBUtils.closeConnection(connection);
        }
        // This relies on NATIVE_IMPLEMENTATION being assigned first, since the URL format is
        // vendor specific.
        databaseName = NATIVE_IMPLEMENTATION.getDatabaseName(connectionUrl);
        if (StringUtils.isBlank(databaseName)) {
          throw new IllegalStateException("Could not read database name from connection URL [" + connectionUrl + "] and property [DatabaseManager.DB.DatabaseName] in configuration file is missing");
        }

      }
      DATABASE_NAME = databaseName;
      log.info("Connected to database: " + DATABASE_NAME);
    }
    catch (Throwable t) {
      log.error(t.getMessage(), t);
      // Any failure aborts class initialisation, so later uses of the class fail with
      // NoClassDefFoundError instead of running with empty fields.
      throw new Error(ERROR_MSG, t);
    }
  }

  /**
   * Zwraca obiekt generujący zapytania do konkretnej bazy danych. Typ obiektu zależy od konfiguracji serwera.
   * @return obiekt implementujący interfejs NativeSql
   */
  public static NativeSql getImplementation() {
    return NATIVE_IMPLEMENTATION;
  }

  /**
   * Zwraca obiekt w postaci, w jakiej można go wkomponować w zapytanie SQL. Uwzględnia
   * różnice pomiędzy zwykłymi obiektami a obiektami typu "Date", "Boolean" lub "String".
   * 
   * @param theObject obiekt
   * 
   * @return obiekt w postaci, w jakiej można go wkomponować w zapytanie SQL
   */
  public static String getQueryString(Object theObject) {
    // A null argument falls through to String.valueOf and becomes the literal null, which SQL
    // reads as NULL.
    String result = "";
    if (theObject instanceof String) {
      // apostrofy w tekście są podwajane, aby nie zamykały literału SQL
      result = "'" + theObject.toString().replace("'", "''") + "'";
    }
    else if (theObject instanceof Date) {
      // java.sql.Timestamp and other Date subclasses also take this branch.
      result = NATIVE_IMPLEMENTATION.getTimestampQueryPart((Date) theObject);
    }
    else if (theObject instanceof Boolean) {
      result = HibernateUtil.getDialect().toBooleanValueString((Boolean) theObject);
    }
    else {
      result = String.valueOf(theObject);
    }
    return result;
  }

  /**
   * Zwraca nazwę kolumny przechowującej identyfikator obiektów poleceń Shark'a,
   * czyli wartość OID.
   * 
   * @return  nazwa kolumny przechowującej identyfikator obiektów poleceń Shark'a czyli wartość OID
   */
  public static String getSharkObjectIdColumnName() {
    return SHARK_OBJECT_ID_COLUMN_NAME;
  }

  /**
   * Zwraca nazwę kolumny przechowującej wersję obiektów poleceń Shark'a,
   * czyli wartość VERSION.
   * 
   * @return  nazwa kolumny przechowującej wersję obiektów poleceń Shark'a, czyli wartość VERSION
   */
  public static String getSharkObjectVersionColumnName() {
    return SHARK_OBJECT_VERSION_COLUMN_NAME;
  }

  /**
   * Zwraca nazwę bazy danych (z konfiguracji lub na podstawie connection string'a)
   * @return  nazwa bazy danych (z konfiguracji lub na podstawie connection string'a)
   */
  public static String getDatabaseName() {
    return DATABASE_NAME;
  }

}
