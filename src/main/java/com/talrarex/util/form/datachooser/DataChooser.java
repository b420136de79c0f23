/*
 * Contract for a dictionary selector's data source: a total row count and one sorted page of rows,
 * each row a column-to-value map, filtered by criteria and custom keys.
 */
package com.talrarex.util.form.datachooser;

import java.util.List;
import java.util.Map;

/**
 * Interfejs selektora slownikowego
 */

public interface DataChooser {

	public int getDataChooserResultSize(Map<String, String> criterias,
			Map<String, String> customKeys);

	public List<Map<String, String>> getDataChooserResult(int intStartRow,
			int intRecordsCount, String sortColumn, String sortOrder,
			Map<String, String> criterias, Map<String, String> customKeys);

}
