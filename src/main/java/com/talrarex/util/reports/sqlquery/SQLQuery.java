package com.talrarex.util.reports.sqlquery;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A report's query, built in two layers. The inner layer reads a data view (addSource(String)) and
 * selects its columns (addCol): the shown ones as they are and the aggregates (sum, avg, min, max,
 * count) as "aggrfn_&lt;fn&gt;_&lt;name&gt;"; with an aggregate or a grouped column it groups by
 * the grouped and the shown plain columns. The outer layer reads an inner query
 * (addSource(SQLQuery)), takes its columns in their order (addOrder) and applies the user's filter:
 * conditions (constraints), sort types and positions (sort), shown columns (showHide) and an
 * extra first sort column (additionalOrder). Names are quoted; values are written as literals (a
 * number as a number, a text with its quotes doubled).
 */
public class SQLQuery {

	private static final Set<String> FUNCTIONS = new HashSet<String>(java.util.Arrays.asList("sum", "avg", "min", "max", "count"));

	/** A column of the inner layer. */
	private static final class Col {
		final String name;
		final boolean active;
		final boolean grouped;
		final String fn;
		final String type;

		Col(String name, boolean active, boolean grouped, String fn, String type) {
			this.name = name;
			this.active = active;
			this.grouped = grouped;
			this.fn = fn;
			this.type = type;
		}

		boolean aggregate() {
			return !fn.isEmpty();
		}

		String output() {
			return aggregate() ? "aggrfn_" + fn + "_" + name : name;
		}

		String outputType() {
			if (!aggregate() || "min".equals(fn) || "max".equals(fn)) {
				return type;
			}
			return "count".equals(fn) ? "INTEGER" : "FLOAT";
		}
	}

	private String sourceSql;

	private SQLQuery sourceQuery;

	private final List<Col> cols = new ArrayList<Col>();

	/** The outer layer's columns in their order, with their types. */
	private final List<String> order = new ArrayList<String>();

	private final Map<String, String> types = new HashMap<String, String>();

	private final Map<String, String> sortTypes = new HashMap<String, String>();

	private final Set<String> hidden = new HashSet<String>();

	private final Map<String, String[]> conditions = new HashMap<String, String[]>();

	private int additionalColumn = -1;

	private String additionalType;

	private String compiled;

	/** Reads the rows of that SQL query. */
	public void addSource(String sql) {
		this.sourceSql = sql;
		this.sourceQuery = null;
	}

	/** Reads the rows of that query. */
	public void addSource(SQLQuery query) {
		this.sourceQuery = query;
		this.sourceSql = null;
	}

	/**
	 * Adds a column of the view: shown when active is "on" or fn is an aggregate (sum, avg, min,
	 * max, count; empty for none), a grouping column when grouped is "on"; type is the view's type
	 * of the column (STRING, INTEGER, FLOAT, DATE, SYSTEMDATE).
	 */
	public void addCol(String name, String active, String grouped, String fn, String type) {
		String f = fn == null ? "" : fn.trim().toLowerCase(Locale.ROOT);
		if (!f.isEmpty() && !FUNCTIONS.contains(f)) {
			throw new IllegalArgumentException("Not an aggregate function: " + fn);
		}
		cols.add(new Col(name, on(active), on(grouped), f, type == null ? "STRING" : type.toUpperCase(Locale.ROOT)));
		compiled = null;
	}

	/** Takes the columns of that query, in its order, as the columns of this one. */
	public void addOrder(SQLQuery query) {
		order.clear();
		types.clear();
		for (Col c : query.cols) {
			if ((c.active || c.aggregate()) && !order.contains(c.output())) {
				order.add(c.output());
				types.put(c.output(), c.outputType());
			}
		}
		compiled = null;
	}

	/**
	 * The condition on a column: from value1 to value2 (either may be empty); for a text column
	 * value1 alone is an equal value, or a pattern with * as wildcard. Both empty: no condition.
	 */
	public void constraints(String name, String value1, String value2) {
		String column = known(name);
		if (isEmpty(value1) && isEmpty(value2)) {
			conditions.remove(column);
		} else {
			conditions.put(column, new String[] { value1, value2 });
		}
		compiled = null;
	}

	/** Sets the sort type ("asc", "desc" or empty) of a column and puts it at that position. */
	public void sort(String name, String sortType, int position) {
		String column = known(name);
		sortTypes.put(column, direction(sortType));
		order.remove(column);
		order.add(Math.max(0, Math.min(position, order.size())), column);
		compiled = null;
	}

	/** Shows or hides a column. */
	public void showHide(String name, boolean visible) {
		String column = known(name);
		if (visible) {
			hidden.remove(column);
		} else {
			hidden.add(column);
		}
		compiled = null;
	}

	/**
	 * Orders first by the column at that position (counted from 0), "asc" or "desc"; the position of
	 * the column that came first before, or -1.
	 */
	public int additionalOrder(String sortType, int column) {
		if (column < 0 || column >= order.size()) {
			throw new IndexOutOfBoundsException("No column " + column);
		}
		int old = additionalColumn;
		additionalColumn = column;
		additionalType = direction(sortType);
		compiled = null;
		return old;
	}

	/** Builds the query from what was set (and checks that it can be built). */
	public void compile() {
		compiled = build();
	}

	/** The query. */
	public String toSQL() {
		if (compiled == null) {
			compiled = build();
		}
		return compiled;
	}

	/** The query that counts the rows of this one. */
	public String selectCount() {
		return "select count(*) from (" + from() + ") as report_rows" + where();
	}

	private String build() {
		if (!cols.isEmpty()) {
			return inner();
		}
		StringBuilder sql = new StringBuilder("select ");
		List<String> shown = new ArrayList<String>();
		for (String c : order) {
			if (!hidden.contains(c)) {
				shown.add(quote(c));
			}
		}
		sql.append(shown.isEmpty() ? "*" : String.join(", ", shown));
		sql.append(" from (").append(from()).append(") as report_rows").append(where());
		LinkedHashSet<String> orderBy = new LinkedHashSet<String>();
		Set<String> seen = new HashSet<String>();
		if (additionalColumn >= 0 && additionalColumn < order.size()) {
			String c = order.get(additionalColumn);
			orderBy.add(quote(c) + " " + additionalType);
			seen.add(c);
		}
		for (String c : order) {
			String type = sortTypes.get(c);
			if (!isEmpty(type) && seen.add(c)) {
				orderBy.add(quote(c) + " " + type);
			}
		}
		if (!orderBy.isEmpty()) {
			sql.append(" order by ").append(String.join(", ", orderBy));
		}
		return sql.toString();
	}

	/** The inner layer: the view's columns and aggregates, grouped when it has to be. */
	private String inner() {
		List<String> select = new ArrayList<String>();
		LinkedHashSet<String> groupBy = new LinkedHashSet<String>();
		boolean grouping = false;
		for (Col c : cols) {
			if (c.aggregate()) {
				select.add(c.fn + "(" + quote(c.name) + ") as " + quote(c.output()));
				grouping = true;
			} else if (c.active) {
				select.add(quote(c.name));
				groupBy.add(quote(c.name));
			}
			if (c.grouped) {
				groupBy.add(quote(c.name));
				grouping = true;
			}
		}
		StringBuilder sql = new StringBuilder("select ")
				.append(select.isEmpty() ? "*" : String.join(", ", new LinkedHashSet<String>(select)))
				.append(" from (").append(from()).append(") as report_source");
		if (grouping && !groupBy.isEmpty()) {
			sql.append(" group by ").append(String.join(", ", groupBy));
		}
		return sql.toString();
	}

	private String from() {
		if (sourceQuery != null) {
			return sourceQuery.toSQL();
		}
		if (sourceSql == null) {
			throw new IllegalStateException("The query reads nothing");
		}
		return sourceSql;
	}

	private String where() {
		List<String> parts = new ArrayList<String>();
		for (String c : order) {
			String[] values = conditions.get(c);
			if (values != null) {
				condition(parts, c, values[0], values[1]);
			}
		}
		return parts.isEmpty() ? "" : " where " + String.join(" and ", parts);
	}

	private void condition(List<String> parts, String column, String value1, String value2) {
		String type = types.get(column);
		String col = quote(column);
		if ("INTEGER".equals(type) || "FLOAT".equals(type) || "SYSTEMDATE".equals(type)) {
			if (!isEmpty(value1)) {
				parts.add(col + " >= " + number(value1));
			}
			if (!isEmpty(value2)) {
				parts.add(col + " <= " + number(value2));
			}
			return;
		}
		if (!isEmpty(value2)) {
			if (!isEmpty(value1)) {
				parts.add(col + " >= " + literal(value1));
			}
			parts.add(col + " <= " + literal(value2));
		} else if (value1.indexOf('*') >= 0) {
			String pattern = value1.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_").replace('*', '%');
			parts.add("cast(" + col + " as text) like " + literal(pattern));
		} else {
			parts.add(col + " = " + literal(value1));
		}
	}

	private String known(String name) {
		if (name == null || !order.contains(name)) {
			throw new IllegalArgumentException("The report has no column " + name);
		}
		return name;
	}

	private static String number(String value) {
		return new BigDecimal(value.trim().replace(',', '.')).toPlainString();
	}

	private static String literal(String value) {
		return "'" + value.replace("'", "''") + "'";
	}

	private static String quote(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	private static String direction(String sortType) {
		if (sortType == null) {
			return "";
		}
		String t = sortType.trim().toLowerCase(Locale.ROOT);
		return t.equals("asc") || t.equals("desc") ? t : "";
	}

	private static boolean on(String value) {
		return value != null && value.trim().equalsIgnoreCase("on");
	}

	private static boolean isEmpty(String value) {
		return value == null || value.trim().isEmpty();
	}
}
