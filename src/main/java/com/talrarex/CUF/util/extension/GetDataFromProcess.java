package com.talrarex.CUF.util.extension;

import com.talrarex.database.hibernate.HibernateUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.jdbc.ReturningWork;

/**
 * Searches of a database table by up to four column/value pairs, for the CUF search servlet (SearchDataInDB).
 */
public class GetDataFromProcess {

	public static Logger log = Logger.getLogger(GetDataFromProcess.class);

	private static final Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");
	private static final Pattern TABLE_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)?");
	private static final int SLOTS = 20;

	/**
	 * The rows of the table whose columns match every given pair: column {@code sParamN} is compared with
	 * {@code sValueN} by SQL LIKE ('%' and '_' are wildcards; the servlet has turned the user's '*' into '%').
	 * A pair whose column or value is null or empty is left out; with no pair every row is returned. Each row
	 * becomes a DataInfo whose slot i holds the text of the row's i-th column (null as ""), the first 20 columns.
	 * Table and column names must be plain SQL names (the table optionally schema-qualified), else
	 * IllegalArgumentException.
	 *
	 * @param iFirst not used: the code does not show what it means (its only caller passes 0)
	 * @param iMax not used: the code does not show what it means (its only caller passes 0)
	 * @param sCondition not used: the code does not show what it means
	 * @param sOther not used: the code does not show what it means
	 */
	public static ArrayList<DataInfo> getAllData(int iFirst, int iMax, String sParam1, String sParam2, String sParam3,
			String sParam4, String sValue1, String sValue2, String sValue3, String sValue4, String sTableName,
			String sCondition, String sOther) {
		if (sTableName == null || !TABLE_NAME.matcher(sTableName).matches()) {
			throw new IllegalArgumentException("Not a table name: " + sTableName);
		}
		String[] columns = { sParam1, sParam2, sParam3, sParam4 };
		String[] values = { sValue1, sValue2, sValue3, sValue4 };
		StringBuilder sql = new StringBuilder("select * from ").append(sTableName);
		final List<String> args = new ArrayList<String>();
		for (int i = 0; i < columns.length; i++) {
			if (columns[i] == null || columns[i].isEmpty() || values[i] == null || values[i].isEmpty()) {
				continue;
			}
			if (!NAME.matcher(columns[i]).matches()) {
				throw new IllegalArgumentException("Not a column name: " + columns[i]);
			}
			sql.append(args.isEmpty() ? " where " : " and ").append("cast(").append(columns[i])
					.append(" as varchar(4000)) like ?");
			args.add(values[i]);
		}
		final String query = sql.toString();
		log.debug("Query: " + query + " " + args);
		Session session = HibernateUtil.getSessionFactory().openSession();
		try {
			return session.doReturningWork(new ReturningWork<ArrayList<DataInfo>>() {
				@Override
				public ArrayList<DataInfo> execute(Connection connection) throws SQLException {
					ArrayList<DataInfo> result = new ArrayList<DataInfo>();
					try (PreparedStatement ps = connection.prepareStatement(query)) {
						for (int i = 0; i < args.size(); i++) {
							ps.setString(i + 1, args.get(i));
						}
						try (ResultSet rs = ps.executeQuery()) {
							int count = Math.min(rs.getMetaData().getColumnCount(), SLOTS);
							while (rs.next()) {
								DataInfo row = new DataInfo();
								for (int c = 0; c < count; c++) {
									String value = rs.getString(c + 1);
									row.setM_param(value == null ? "" : value, c);
								}
								result.add(row);
							}
						}
					}
					return result;
				}
			});
		} finally {
			session.close();
		}
	}
}
