/*
 * Shared defaults for database-specific SQL builders. Boolean literals come from the current
 * Hibernate dialect, and table renames use ALTER TABLE ... RENAME TO, which DB2 overrides.
 */
package com.talrarex.database.dbspecific;

import com.talrarex.database.hibernate.HibernateUtil;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.dialect.Dialect;

public abstract class AbstractNativeSql implements NativeSql {

	public String getBooleanValue(boolean value) {
		Dialect hibernateDialect = HibernateUtil.getDialect(); 
		return hibernateDialect.toBooleanValueString(value);
	}

	public String getRenameTableQuery(String currentName, String newName) {
		return StringUtils.join(new String[] {"ALTER TABLE ", currentName, " RENAME TO ", newName});
	}

}
