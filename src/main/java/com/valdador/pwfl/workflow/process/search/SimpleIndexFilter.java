package com.valdador.pwfl.workflow.process.search;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.valdador.pwfl.search.FilterOperator;
import com.valdador.pwfl.search.sql.SimpleSQLFilter;
import com.valdador.pwfl.workflow.process.ProcessIndex;

import java.util.List;

/**
 * One process index (a column of the process index table "idx", named by the index id, or the
 * table's own processid) compared with a value; EQ when no operator is given. In JSON:
 * {"indexId":"amount","value":100,"operator":"GT"}.
 */
@JsonIgnoreProperties("values") // setValues(SQLQuery) binds the query, it is no property
public class SimpleIndexFilter extends SimpleSQLFilter implements IndexFilter {

	public static final String TABLE_ALIAS = "idx";

	public SimpleIndexFilter(String indexId, Object value) {
		this(indexId, value, FilterOperator.EQ);
	}

	private final String indexId;

	@JsonCreator
	public SimpleIndexFilter(@JsonProperty("indexId") String indexId, @JsonProperty("value") Object value,
			@JsonProperty("operator") FilterOperator operator) {
		super(TABLE_ALIAS + "." + indexId, value, operator);
		this.indexId = indexId;
	}

	/** Whether the column stands in the index table of a process type with these indexes (names as SQL reads them). */
	public boolean isColumnOf(List<ProcessIndex> indexes) {
		if ("processid".equalsIgnoreCase(indexId)) {
			return true;
		}
		for (ProcessIndex index : indexes) {
			if (index.getId().equalsIgnoreCase(indexId)) {
				return true;
			}
		}
		return false;
	}
}
