package com.valdador.pwfl.archive.search;

import com.valdador.pwfl.search.FilterOperator;
import com.valdador.pwfl.search.sql.SimpleSQLFilter;

/**
 * A condition on one column of a document class's index table: an index, given by its id (the
 * column idx000&lt;id&gt;), or one of the table's own columns, given by the negative ids
 * DOCUMENTID_COLUMN, FILEID_COLUMN, EXPIRATION_DATE_COLUMN and EXPIRED_COLUMN.
 */
public class SimpleIndexFilter extends SimpleSQLFilter implements IndexFilter {

	public static final Long DOCUMENTID_COLUMN = -1L;
	public static final Long FILEID_COLUMN = -2L;
	public static final Long EXPIRATION_DATE_COLUMN = -3L;
	public static final Long EXPIRED_COLUMN = -4L;

	public SimpleIndexFilter(Long column, Object value) {
		this(column, value, FilterOperator.EQ);
	}

	public SimpleIndexFilter(Long column, Object value, FilterOperator operator) {
		super(columnName(column), value, operator);
	}

	static String columnName(Long column) {
		if (DOCUMENTID_COLUMN.equals(column)) {
			return "idx.id";
		} else if (FILEID_COLUMN.equals(column)) {
			return "idx.fileid";
		} else if (EXPIRATION_DATE_COLUMN.equals(column)) {
			return "idx.expiretion_date";
		} else if (EXPIRED_COLUMN.equals(column)) {
			return "idx.expired";
		}
		return "idx.idx000" + column;
	}
}
