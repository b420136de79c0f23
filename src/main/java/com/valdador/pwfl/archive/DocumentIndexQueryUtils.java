package com.valdador.pwfl.archive;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.hibernate.SQLQuery;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;

/**
 * Builds the parts of the native queries on a class's index table (pm_idx000&lt;classId&gt;): an
 * index of id N is the column idx000N and its value the parameter :valN.
 */
public final class DocumentIndexQueryUtils {

	public static final String COLUMN_PREFIX = DocumentClassIndex.COLUMN_PREFIX;

	public static final String PARAM_PREFIX = "val";

	private DocumentIndexQueryUtils() {
	}

	/** The index types by index id. */
	public static Map<Long, IndexType> getIndexTypeMap(Set<DocumentClassIndex> indexes) {
		Map<Long, IndexType> types = new HashMap<Long, IndexType>();
		if (indexes != null) {
			for (DocumentClassIndex index : indexes) {
				types.put(index.getId(), index.getType());
			}
		}
		return types;
	}

	/** Conditions "idx000N=:valN" for every index of the map, joined with " and ". */
	public static String buildIdxWhereQuery(Map<Long, Object> indexes) {
		return buildIdxWhereQuery(indexes, " and ");
	}

	/**
	 * Terms "idx000N=:valN" for every index of the map, joined with the separator (" and " for a
	 * where clause, "," for the set list of an update). An empty map gives an empty text.
	 */
	public static String buildIdxWhereQuery(Map<Long, Object> indexes, String separator) {
		StringBuilder sb = new StringBuilder();
		if (indexes == null) {
			return "";
		}
		for (Long id : indexes.keySet()) {
			if (sb.length() > 0) {
				sb.append(separator);
			}
			sb.append(COLUMN_PREFIX).append(id).append("=:").append(PARAM_PREFIX).append(id);
		}
		return sb.toString();
	}

	/** Binds every value of the map to its parameter :valN, typed by the index's type. */
	public static void setIdxParams(SQLQuery sql, Map<Long, Object> indexes, Map<Long, IndexType> indexTypes) {
		if (indexes == null) {
			return;
		}
		for (Map.Entry<Long, Object> e : indexes.entrySet()) {
			IndexType type = indexTypes == null ? null : indexTypes.get(e.getKey());
			Object value = e.getValue();
			// Numbers are bound as the column's own number type (an Integer as a Long...).
			if (type == IndexType.LONG && value instanceof Number) {
				value = Long.valueOf(((Number) value).longValue());
			} else if (type == IndexType.DOUBLE && value instanceof Number) {
				value = Double.valueOf(((Number) value).doubleValue());
			}
			sql.setParameter(PARAM_PREFIX + e.getKey(), value, getIndexType(type));
		}
	}

	/**
	 * The Hibernate type of an index column as DocumentClassService creates it: DOUBLE, LONG and
	 * DATE columns have their own types, every other index is text.
	 */
	public static Type getIndexType(IndexType type) {
		if (type == IndexType.DOUBLE) {
			return StandardBasicTypes.DOUBLE;
		} else if (type == IndexType.LONG) {
			return StandardBasicTypes.LONG;
		} else if (type == IndexType.DATE) {
			return StandardBasicTypes.DATE;
		}
		return StandardBasicTypes.STRING;
	}
}
