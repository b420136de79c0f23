/*
 * Replaces the whole contents of a database table with rows given as column-name maps, inside one
 * transaction that rolls back on any exception. migrateData deletes every row, restarts the
 * table's sequence, then builds one named-parameter insert from the column list and runs it once
 * per row through the transaction's current Hibernate session.
 */
package com.valdador.client.util.extension.integrations;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(rollbackFor = Exception.class)
public class SapMigrationService {

	private static Logger log = Logger.getLogger(SapMigrationService.class);
	
	@Autowired
	private SessionFactory sessionFactory;

	/**
	 * Column names double as parameter names, e.g. columns [A, B] on table T give "insert into
	 * T(A, B) values (:A, :B)"; a column missing from a row is bound through setParameter with
	 * null.
	 */
	public void migrateData(String tableName, List<HashMap<String, Object>> data, List<String> columns ) {
		StringBuilder querySchema;
		try {
		log.debug("Usuniecie aktualnych danych z tabeli.");
		currentSession().createSQLQuery("DELETE FROM " + tableName).executeUpdate();
		log.debug("Wyzerowanie sequencera");
		// A sequence named tableName plus "_SEQ" must exist, otherwise this statement fails and
		// the delete above is rolled back too.
		currentSession().createSQLQuery("ALTER SEQUENCE " + tableName + "_SEQ RESTART WITH 1 ").executeUpdate();
		log.debug("Przepisanie danych do tabeli");
	    querySchema = new StringBuilder("insert into ");
		querySchema.append(tableName);
		querySchema.append("(");
		querySchema.append(StringUtils.join(columns, ", "));
		querySchema.append(") values (:");
		querySchema.append(StringUtils.join(columns, ", :"));
		querySchema.append(")");
		
		log.debug("Query schemat: " + querySchema.toString());
		for (HashMap<String, Object> row: data) {
			SQLQuery sqlQuery = currentSession().createSQLQuery(querySchema.toString());
			for (String column: columns) {
				if(row.get(column) instanceof String)
					sqlQuery.setString(column, (String) row.get(column));
				else if(row.get(column) instanceof Date)
						sqlQuery.setDate(column, (Date) row.get(column));
				else if(row.get(column) instanceof BigDecimal)
							sqlQuery.setBigDecimal(column, (BigDecimal) row.get(column));
				else
					sqlQuery.setParameter(column, row.get(column));
			}
			sqlQuery.executeUpdate();
		}
		}
		catch(Exception e) {
			log.error(e);
			// Rethrowing lets the transactional proxy see the exception and roll back the delete
			// and any inserts already done.
			throw e;
		}
		
	}

	/**
	 * Every call inside migrateData gets the same transaction-bound session, so all statements
	 * share one transaction.
	 */
	private Session currentSession() {
		return sessionFactory.getCurrentSession();
	}
	


}
