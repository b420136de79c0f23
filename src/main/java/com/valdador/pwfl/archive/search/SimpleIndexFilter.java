package com.valdador.pwfl.archive.search;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.search.FilterOperator;
import com.valdador.pwfl.search.sql.SimpleSQLFilter;

import java.util.List;

/**
 * A condition on one column of a document class's index table: an index, given by its id (the
 * column idx000&lt;id&gt;), or one of the table's own columns, given by the negative ids
 * DOCUMENTID_COLUMN, FILEID_COLUMN, EXPIRATION_DATE_COLUMN and EXPIRED_COLUMN. In JSON:
 * {"column":12,"value":"FV/1","operator":"EQ"}.
 */
@JsonIgnoreProperties("values") // setValues(SQLQuery) binds the query, it is no property
public class SimpleIndexFilter extends SimpleSQLFilter implements IndexFilter {

	public static final Long DOCUMENTID_COLUMN = -1L;
	public static final Long FILEID_COLUMN = -2L;
	public static final Long EXPIRATION_DATE_COLUMN = -3L;
	public static final Long EXPIRED_COLUMN = -4L;

	public SimpleIndexFilter(Long column, Object value) {
		this(column, value, FilterOperator.EQ);
	}

	@JsonCreator
	public SimpleIndexFilter(@JsonProperty("column") Long column, @JsonProperty("value") Object value,
			@JsonProperty("operator") FilterOperator operator) {
		super(columnName(column), value, operator);
	}

	/** Whether the column stands in the index table of a class with these indexes. */
	public boolean isColumnOf(List<DocumentClassIndex> indexes) {
		return isColumnOf(getColumn(), indexes);
	}

	/** Whether the column name, as a filter writes it (idx.idx00012, idx.id …), stands in the index table of a class with these indexes. */
	public static boolean isColumnOf(String name, List<DocumentClassIndex> indexes) {
		for (long column = EXPIRED_COLUMN; column < 0; column++) {
			if (columnName(column).equals(name)) {
				return true;
			}
		}
		for (DocumentClassIndex index : indexes) {
			if (columnName(index.getId()).equals(name)) {
				return true;
			}
		}
		return false;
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
