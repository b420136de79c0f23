package com.talrarex.util.reports.sqlquery.validator;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Lets through one SELECT (or WITH … SELECT) statement and nothing else: no second statement, no
 * comment that could hide one, no keyword or function that writes, locks or changes the database
 * or reaches outside it. A trailing semicolon is dropped.
 */
public class SelectQueryValidator implements Validator {

	private static final Pattern FORBIDDEN = Pattern.compile(
			"\\b(insert|update|delete|merge|drop|alter|create|truncate|grant|revoke|copy|into|for\\s+share|"
					+ "set_config|setval|nextval|pg_sleep|pg_read_file|pg_read_binary_file|pg_ls_dir|pg_terminate_backend|"
					+ "pg_cancel_backend|lo_import|lo_export|dblink)\\b",
			Pattern.CASE_INSENSITIVE);

	@Override
	public String validate(String query) throws Exception {
		if (query == null) {
			throw new IllegalArgumentException("No query");
		}
		String q = query.trim();
		while (q.endsWith(";")) {
			q = q.substring(0, q.length() - 1).trim();
		}
		String lower = q.toLowerCase(Locale.ROOT);
		if (!(lower.startsWith("select") || lower.startsWith("with"))) {
			throw new IllegalArgumentException("Only a SELECT query is allowed");
		}
		if (q.contains(";") || q.contains("--") || q.contains("/*")) {
			throw new IllegalArgumentException("Only one statement without comments is allowed");
		}
		// string literals may hold any word: they are left out of the keyword check; in an E'…'
		// literal a backslash escapes the next character, a quote too
		String code = q.replaceAll("(?i)(?<![\\w$])e'([^'\\\\]|\\\\.|'')*'|'([^']|'')*'", "''");
		if (FORBIDDEN.matcher(code).find()) {
			throw new IllegalArgumentException("The query may only read data");
		}
		return q;
	}

	@Override
	public String getType(String dbType) throws Exception {
		String t = dbType == null ? "" : dbType.toLowerCase(Locale.ROOT);
		if (t.matches("int[248]?|integer|smallint|bigint|serial[248]?|bigserial|smallserial|oid")) {
			return "INTEGER";
		}
		if (t.matches("numeric|decimal|float[48]?|real|double precision|double|money")) {
			return "FLOAT";
		}
		if (t.startsWith("date") || t.startsWith("time")) {
			return "DATE";
		}
		if (t.matches("text|varchar|character varying|char|character|bpchar|name|bool|boolean|uuid|json|jsonb|xml")) {
			return "STRING";
		}
		throw new IllegalArgumentException("Unknown column type " + dbType);
	}
}
