/*
 * Pairs each supported database product with its Hibernate Dialect class and resolves a live
 * Dialect instance back to the matching constant. It does this through a static map keyed by
 * dialect class name, built once when the enum loads.
 */
package com.talrarex.database.hibernate;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.hibernate.dialect.DB2390Dialect;
import org.hibernate.dialect.DB2400Dialect;
import org.hibernate.dialect.DB2Dialect;
import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.FirebirdDialect;
import org.hibernate.dialect.FrontBaseDialect;
import org.hibernate.dialect.HSQLDialect;
import org.hibernate.dialect.InformixDialect;
import org.hibernate.dialect.IngresDialect;
import org.hibernate.dialect.InterbaseDialect;
import org.hibernate.dialect.MckoiDialect;
import org.hibernate.dialect.MySQLDialect;
import org.hibernate.dialect.MySQLInnoDBDialect;
import org.hibernate.dialect.MySQLMyISAMDialect;
import org.hibernate.dialect.Oracle10gDialect;
import org.hibernate.dialect.Oracle9iDialect;
import org.hibernate.dialect.PointbaseDialect;
import org.hibernate.dialect.PostgreSQLDialect;
import org.hibernate.dialect.ProgressDialect;
import org.hibernate.dialect.SAPDBDialect;
import org.hibernate.dialect.SQLServer2005Dialect;
import org.hibernate.dialect.SQLServer2008Dialect;
import org.hibernate.dialect.SQLServerDialect;
import org.hibernate.dialect.SybaseAnywhereDialect;

/**
 * Enum that stores pairs of RDBMS vendor names and their dialect.
 */
public enum DatabaseVendor
{
  DB2(DB2Dialect.class),DB2AS400(DB2400Dialect.class),
  DB2OS390(DB2390Dialect.class),Firebird(FirebirdDialect.class),
  FrontBase(FrontBaseDialect.class),HypersonicSQL(HSQLDialect.class),
  Informix(InformixDialect.class),Ingres(IngresDialect.class),
  Interbase(InterbaseDialect.class),MckoiSQL(MckoiDialect.class),
  MicrosoftSQLServer(SQLServerDialect.class),MicrosoftSQLServer2005(SQLServer2005Dialect.class),
  MicrosoftSQLServer2008(SQLServer2008Dialect.class),MySQL(MySQLDialect.class),
  MySQLInnoDB(MySQLInnoDBDialect.class),MySQLMyISAM(MySQLMyISAMDialect.class),
  Oracle10g(Oracle10gDialect.class),Oracle9i(Oracle9iDialect.class),
  Pointbase(PointbaseDialect.class),PostgreSQL(PostgreSQLDialect.class),
  Progress(ProgressDialect.class),SAPDB(SAPDBDialect.class),
  SybaseAnywhere(SybaseAnywhereDialect.class);

  /**
   * Keys are fully qualified dialect class names, e.g. org.hibernate.dialect.MySQLDialect maps to
   * MySQL; each constant uses a distinct dialect class, so no entry overwrites another.
   */
  private static final Map<String,DatabaseVendor> lookup = new HashMap<String,DatabaseVendor>(22,1.0f);
  static
  {
    // Initialize lookup map so that it can be accessed by dialect name.
    for(DatabaseVendor databaseVendor : EnumSet.allOf(DatabaseVendor.class))
    {
      lookup.put(databaseVendor.getDialect().getName(), databaseVendor);
    }
  }

  private Class<? extends Dialect> dialect;

  private DatabaseVendor(Class<? extends Dialect> dialect)
  {
    this.dialect = dialect;
  }

  public static DatabaseVendor getInstance(Dialect dialectInstance)
  {
    // Matching uses the exact runtime class name, so a Dialect subclass not listed above returns
    // null, and a null argument throws NullPointerException.
    return lookup.get(dialectInstance.getClass().getName());
  }

  public Class<? extends Dialect> getDialect()
  {
    return this.dialect;
  }
}
